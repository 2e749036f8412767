/*
 * Looks up an IP address in a MaxMind GeoIP2 database file and turns the result into a
 * Geolocation, or into an empty Optional when the address is unknown or the read fails. Each
 * lookup first asks the nested DbConnectionProvider for the current connection. That provider
 * opens the file on first use and reopens it whenever the file's modification time has changed.
 * The database type, read from the file's metadata, then decides whether the city or the country
 * read path runs. All callers share one connection, guarded by synchronized methods and a volatile
 * field, and close() releases the reader, though a later lookup opens it again.
 */
package com.taldezo.iam.login.infrastructure.geolocation;

import static com.taldezo.iam.plugin.api.config.LogTypes.PLUGIN_INFO;

import com.taldezo.iam.common.api.domain.model.geolocation.Geolocation;
import com.taldezo.iam.common.api.domain.model.request.IpAddress;
import com.taldezo.iam.common.domain.model.geolocation.CoordinatesImpl;
import com.taldezo.iam.common.domain.model.geolocation.GeolocationImpl;
import com.taldezo.iam.common.domain.model.geolocation.GeolocationImpl.GeolocationImplBuilder;
import com.taldezo.iam.common.domain.model.geolocation.GeolocationProvider;
import com.taldezo.iam.common.domain.model.geolocation.GeolocationProvider.GeolocationProviderException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.maxmind.db.Reader.FileMode;
import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.exception.AddressNotFoundException;
import com.maxmind.geoip2.exception.GeoIp2Exception;
import com.maxmind.geoip2.model.CityResponse;
import com.maxmind.geoip2.model.CountryResponse;
import com.maxmind.geoip2.record.City;
import com.maxmind.geoip2.record.Continent;
import com.maxmind.geoip2.record.Country;
import com.maxmind.geoip2.record.Location;
import com.maxmind.geoip2.record.Postal;
import com.maxmind.geoip2.record.Subdivision;

import lombok.Value;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;

/**
 * Provides Geolocation implementations, based on an underlying MaxMind DB. The type of the DB
 * (COUNTRY/CITY) and the actual degree of completeness of information is determined at runtime when
 * connecting to the DB. The database is reloaded when the underlying DB file is modified.
 */
public class MaxMindGeolocationProvider implements GeolocationProvider, Closeable {
  private static final ELogger LOG = ELoggerFactory.getLogger(MaxMindGeolocationProvider.class);
  /**
   * Built once from the JVM's time zone IDs; a city result whose zone is not in this set gets no
   * timeZoneId, so callers only see IDs that TimeZone recognizes.
   */
  private static final Set<String> KNOWN_TIMEZONES =
      Sets.newHashSet(Arrays.asList(TimeZone.getAvailableIDs()));

  private final DbConnectionProvider dbConnection;

  public MaxMindGeolocationProvider(File dbFileLocation) {
    this.dbConnection = new DbConnectionProvider(dbFileLocation);
  }

  /**
   * Enriches the input with data from the IP Geolocation DB; based on CITY database-type, sets all
   * attributes; based on COUNTRY database-type only sets country and continent.
   */
  public Optional<Geolocation> determineGeolocation(IpAddress ip) {
    // Both enum values are covered, so no default branch is needed; a GeolocationProviderException
    // from get(), raised when the file cannot be opened, is not caught here and leaves this
    // method.
    return switch (dbConnection.get().getDbType()) {
      case COUNTRY -> readCountryDb(ip);
      case CITY -> readCityDb(ip);
    };
  }

  private Optional<Geolocation> readCityDb(IpAddress ip) {
    CityResponse cityResponse;
    try {
      cityResponse = dbConnection.get().readCity(ip);
      // A null response and AddressNotFoundException both mean the address is not in the database
      // and give an empty result logged at debug level; other read errors are logged as warnings
      // and also give an empty result.
      if (cityResponse == null) {
        LOG.debug("Geolocation of IP yielded no result: \"" + ip.value() + "\"");
        return Optional.empty();
      }
    } catch (AddressNotFoundException e) {
      LOG.debug("Geolocation of IP \"" + ip.value() + "\" yielded no result.");
      return Optional.empty();
    } catch (IOException | GeoIp2Exception e) {
      LOG.warn(PLUGIN_INFO, "Geolocation retrieval failed: " + e.getMessage(), e);
      return Optional.empty();
    }

    // Each attribute is set only when its record is present, so a partial record still yields a
    // Geolocation with the missing attributes left unset.
    GeolocationImplBuilder builder = GeolocationImpl.builder();
    Country country = cityResponse.getCountry();
    Continent continent = cityResponse.getContinent();
    extractCountryAndContinent(builder, country, continent);

    // Only the ISO code of the most specific subdivision is kept, not the whole chain of
    // subdivisions.
    Subdivision subdivision = cityResponse.getMostSpecificSubdivision();
    if (subdivision != null) {
      builder.subdivisionCode(subdivision.getIsoCode());
    }
    City city = cityResponse.getCity();
    if (city != null) {
      builder.city(city.getName());
    }
    Postal postal = cityResponse.getPostal();
    if (postal != null) {
      builder.zip(postal.getCode());
    }

    Location location = cityResponse.getLocation();
    if (location != null) {
      String timeZoneString = location.getTimeZone();
      if (timeZoneString != null) {
        if (KNOWN_TIMEZONES.contains(timeZoneString)) {
          builder.timeZoneId(timeZoneString);
        } else {
          LOG.info(
              PLUGIN_INFO,
              "Ignoring unknown TimeZone from Geolocation lookup: \"" + timeZoneString + "\"");
        }
      }
      // Coordinates need both values; a record with only latitude or only longitude leaves
      // coordinates unset.
      if (location.getLatitude() != null && location.getLongitude() != null) {
        builder.coordinates(new CoordinatesImpl(location.getLatitude(), location.getLongitude()));
      }
    }
    return Optional.of(builder.build());
  }

  private Optional<Geolocation> readCountryDb(IpAddress ip) {
    CountryResponse countryResponse;
    try {
      countryResponse = dbConnection.get().readCountry(ip);
      if (countryResponse == null) {
        LOG.debug("Geolocation of IP yielded no result: \"" + ip.value() + "\"");
        return Optional.empty();
      }
    } catch (AddressNotFoundException e) {
      LOG.debug("Geolocation of IP \"" + ip.value() + "\" yielded no result.");
      return Optional.empty();
    } catch (IOException | GeoIp2Exception e) {
      LOG.warn(PLUGIN_INFO, "Geolocation retrieval failed: " + e.getMessage(), e);
      return Optional.empty();
    }
    // A country response carries no city, postal or location records, so only country and
    // continent are filled.
    GeolocationImplBuilder builder = GeolocationImpl.builder();
    Country country = countryResponse.getCountry();
    Continent continent = countryResponse.getContinent();
    extractCountryAndContinent(builder, country, continent);
    return Optional.of(builder.build());
  }

  private void extractCountryAndContinent(
      GeolocationImplBuilder builder, Country country, Continent continent) {
    if (country != null) {
      builder.countryCode(country.getIsoCode());
    }
    if (continent != null) {
      builder.continentCode(continent.getCode());
    }
  }

  @VisibleForTesting
  MaxMindDbType getDbType() {
    // Goes through get(), so calling it may itself open or reload the database.
    return dbConnection.get().getDbType();
  }

  @Override
  public void close() {
    dbConnection.close();
  }

  /** Determines type of MaxMind DB based on metadata. */
  @VisibleForTesting
  protected enum MaxMindDbType {
    CITY("GeoLite2-City"),
    COUNTRY("GeoLite2-Country");

    private final String identifier;

    MaxMindDbType(String identifier) {
      this.identifier = identifier;
    }

    /**
     * Matches the metadata database type exactly against each identifier, for example
     * "GeoLite2-City" gives CITY; any other name, including null, throws IllegalArgumentException.
     */
    public static MaxMindDbType getDbTypeByName(String name) {
      for (MaxMindDbType type : MaxMindDbType.values()) {
        if (type.identifier.equals(name)) {
          return type;
        }
      }
      throw new IllegalArgumentException("Unknown DB Type: \"" + name + "\"");
    }
  }

  /**
   * The maxmind db reader is {@link Closeable}. The reloading of the DB is triggered by {@link
   * #get()}.
   */
  protected static class DbConnectionProvider implements Closeable {
    private final File dbFile;
    /**
     * Volatile so that every reader sees a connection published by the synchronized
     * createNewDbReader() or close().
     */
    private volatile Optional<DbConnection> dbConnectionInfo = Optional.empty();

    public DbConnectionProvider(File dbFileLocation) {
      this.dbFile = dbFileLocation;
      // Opening the file here is best effort; any failure, including an unknown database type,
      // leaves the connection empty, so the first get() tries again and reports the error.
      try {
        createNewDbReader();
      } catch (Exception e) {
        // ignored; initialization is retried on get()
      }
    }

    /**
     * Synchronized so that one caller's check and reload cannot interleave with another's; IO
     * failures are logged and rethrown as GeolocationProviderException, while runtime exceptions
     * such as an unknown database type pass through unchanged.
     */
    public synchronized DbConnection get() throws GeolocationProviderException {
      try {
        ensureInitializedAndCurrent();
      } catch (FileNotFoundException e) {
        // A missing file is logged without its stack trace, unlike other IOExceptions below.
        LOG.warn(PLUGIN_INFO, "Unable to initialize MaxMind DB Reader: " + e.getMessage());
        throw new GeolocationProviderException(
            "Unable to initialize MaxMind DB Reader: " + e.getMessage(), e);
      } catch (IOException e) {
        LOG.warn(PLUGIN_INFO, "Unable to initialize MaxMind DB Reader: " + e.getMessage(), e);
        throw new GeolocationProviderException(
            "Unable to initialize MaxMind DB Reader: " + e.getMessage(), e);
      }

      // When ensureInitializedAndCurrent returns normally the connection is present, and close()
      // cannot run meanwhile because it locks the same object, so orElseThrow does not fire on
      // this path.
      return dbConnectionInfo.orElseThrow();
    }

    private void ensureInitializedAndCurrent() throws IOException {
      // An empty connection is opened; an existing one is replaced only when DbConnection reports
      // the file as updated.
      if (dbConnectionInfo.isEmpty()) {
        createNewDbReader();
      } else if (dbConnectionInfo.map(dbConnection -> dbConnection.hasDbBeenUpdated(dbFile))
          .orElse(false)) {
        LOG.info("Reloading MaxMind database: " + dbFile.getPath());
        createNewDbReader();
      }
    }

    /**
     * Closes the current reader first, so if opening the new file fails the provider is left empty
     * rather than holding a stale reader, and the next get() retries.
     */
    private synchronized void createNewDbReader() throws IOException {
      close();

      // The timestamp is taken before the file is read, so if the file changes during loading the
      // recorded time is older than the file's and the next get() reloads it; for a missing file
      // File.lastModified() returns 0.
      long dbTimestamp = dbFile.lastModified();

      // MEMORY mode loads the whole database into memory, so the reader keeps working when the
      // file is replaced on disk; the "en" locale makes names such as the city come back in
      // English.
      DatabaseReader dbReader =
          new DatabaseReader.Builder(dbFile)
              .fileMode(FileMode.MEMORY)
              .locales(Lists.newArrayList("en"))
              .build();

      MaxMindDbType dbType = MaxMindDbType.getDbTypeByName(dbReader.getMetadata().getDatabaseType());
      // Written to the volatile field only once the reader and its type are complete, so no thread
      // sees a half-built connection.
      this.dbConnectionInfo = Optional.of(new DbConnection(dbReader, dbType, dbTimestamp));
      LOG.debug("Successfully read MaxMind DB \"" + dbFile.getPath() + "\" of type " + dbType + ".");
    }

    @Override
    public final synchronized void close() {
      // Close errors are logged and otherwise ignored; the field is emptied either way, so a later
      // get() opens the file again.
      this.dbConnectionInfo.ifPresent(
          dbConnection -> {
            try {
              dbConnection.getDbReader().close();
              LOG.debug("Closed MaxMind DB reader on file " + dbFile.getPath());
            } catch (IOException e) {
              LOG.info("Unable to close MaxMind Geolocation DB reader: " + e.getMessage());
            }
          });
      this.dbConnectionInfo = Optional.empty();
    }

    /** Combines the DB reader with some information for its lifecycle. */
    @Value
    protected static class DbConnection {
      DatabaseReader dbReader;
      MaxMindDbType dbType;
      long dbTimestamp;

      private boolean hasDbBeenUpdated(File dbFile) {
        // A deleted file counts as not updated, so lookups keep using the reader already held in
        // memory.
        return dbFile.exists() && dbFile.lastModified() != this.dbTimestamp;
      }

      private CityResponse readCity(IpAddress ip) throws IOException, GeoIp2Exception {
        // getByAddress takes the raw address bytes without any DNS lookup; an array of invalid
        // length throws UnknownHostException, an IOException that the callers catch and turn into
        // an empty result.
        return this.dbReader.city(InetAddress.getByAddress(ip.getAddress()));
      }

      private CountryResponse readCountry(IpAddress ip) throws IOException, GeoIp2Exception {
        return this.dbReader.country(InetAddress.getByAddress(ip.getAddress()));
      }
    }
  }
}
