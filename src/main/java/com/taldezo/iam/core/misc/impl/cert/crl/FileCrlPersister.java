/*
 * Caches CRL objects on disk, one file per URL, inside cacheDir. persist turns the CRL into bytes
 * with Java serialization and writes them to the file while holding the write lock. load reads and
 * deserializes that file while holding the read lock, and gives an empty Optional when the file is
 * absent or cannot be read. Both methods derive the file name from the URL the same way, so a
 * later persist for the same URL replaces the earlier file. cacheDir must be set, through the
 * property or setCacheDir, before either call.
 */
package com.taldezo.iam.core.misc.impl.cert.crl;

import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.elog.api.LogTypes;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SerializationUtils;

/**
 * A persister that saves CRLs to individual files in a folder, one file per URL.
 */
@Plugin(description = "Allows reading the files from a file cache.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FileCrlPersister implements MultiIssuerConfigurableHTTPCrlObtainer.MedusaCRLPersister
{
    private static final ELogger LOG = ELoggerFactory.getLogger(FileCrlPersister.class);

    /**
     * The lock is static, so every instance shares it; the two instance fields below are only
     * views of it, and a write in one instance blocks reads in all others.
     */
    private static final ReadWriteLock CACHE_DIR_LOCK = new ReentrantReadWriteLock();
    private final Lock cacheDirReadLock = CACHE_DIR_LOCK.readLock();
    private final Lock cacheDirWriteLock = CACHE_DIR_LOCK.writeLock();

    @FileProperty(description = "The directory where the cache files are located. No manual changes must be performed within this directory. All changes are automatically performed by Airlock IAM.",
            exampleValues = "C:/airlock/crlcache",
            optional = false,
            isDirectory = true, assureWritable = true, assureExistence = true)
    private File cacheDir;

    @Override
    public void persist(String url, MultiIssuerCRLChecker.MedusaX509CRL crl) throws IOException
    {
        // The lock is held across both serializing and writing, so a load through this class
        // cannot read a file halfway through being written.
        cacheDirWriteLock.lock();
        try
        {
            persistWithLock(url, crl);
        }
        finally
        {
            cacheDirWriteLock.unlock();
        }
    }

    private void persistWithLock(String url, MultiIssuerCRLChecker.MedusaX509CRL crl) throws IOException
    {
        File file = getFileForURL(url);
        LOG.info("Write cach file " + file + " for url " + url);
        byte[] serialized = SerializationUtils.serialize(crl);
        // Commons IO creates missing parent directories and overwrites any existing file with the
        // new bytes.
        FileUtils.writeByteArrayToFile(file, serialized);
    }

    @Override
    public Optional<MultiIssuerCRLChecker.MedusaX509CRL> load(String url)
    {
        cacheDirReadLock.lock();
        try
        {
            return loadWithLock(url);
        }
        finally
        {
            cacheDirReadLock.unlock();
        }
    }

    private Optional<MultiIssuerCRLChecker.MedusaX509CRL> loadWithLock(String url)
    {
        File file = getFileForURL(url);
        // isFile is also false when a directory has this name, so that case is treated as a cache
        // miss too.
        if (!file.isFile())
        {
            LOG.info("Cache file " + file + " for url " + url + " does not exist. Cannot load from it.");
            return Optional.empty();
        }

        try
        {
            LOG.info("Reading cache file " + file + " for url " + url);
            byte[] data = FileUtils.readFileToByteArray(file);
            // Only IOException from reading becomes an empty result; failures from deserialize or
            // from the cast are unchecked and reach the caller.
            return Optional.of((MultiIssuerCRLChecker.MedusaX509CRL) SerializationUtils.deserialize(data));
        }
        catch (IOException e)
        {
            LOG.error(LogTypes.RESOURCE_NOT_FOUND, "Cannot read cache file " + file, e);
            return Optional.empty();
        }
    }

    private File getFileForURL(String url)
    {
        // The name is the Base64 of the URL's UTF-8 bytes, so the same URL always maps to the same
        // file; for example "a" gives the byte 0x61 and the name "YQ==".
        String filename = Base64.encodeBase64String(url.getBytes(StandardCharsets.UTF_8));
        return new File(cacheDir, filename);
    }

    /**
     * Lets tests point the persister at a temporary directory without going through plugin
     * configuration.
     */
    @VisibleForTesting
    void setCacheDir(File cacheDir)
    {
        this.cacheDir = cacheDir;
    }
}
