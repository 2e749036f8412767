/*
 * Scans a base directory tree for SPA customization resource sets and mounts each one under the
 * web app mount by its name. A resource set is either a .zip file or a folder holding
 * assets/custom. A scan runs once during construction, where duplicate names throw
 * IllegalStateException. The same scan, wrapped so that duplicates are only logged, is handed to a
 * DirectoryWatcher on the base directory. Only files not yet in fileToResourceSet are mounted, and
 * nothing here removes entries. A scan that mounts anything schedules a delayed cache reload
 * through the shared SpaCacheReloadManager.
 */
package com.taldezo.iam.application.webserver.infrastructure.deploy;

import com.taldezo.iam.elog.api.EDefaultLogType;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.webresources.DirResourceSet;

public final class SpaResourceSets extends DirResourceSet {

  private static final ELogger LOG = ELoggerFactory.getLogger(SpaResourceSets.class);

  /**
   * Empty when built with the public constructor; createNewZipResourceSet then falls back to the
   * manager's default delay.
   */
  private final Optional<Duration> cacheReloadDelay;
  private final SpaCacheReloadManager spaCacheReloadManager;
  private final DirectoryWatcher directoryWatcher;

  /**
   * Keyed by File, which compares by path; this map decides which files count as new in each scan.
   */
  private final ConcurrentMap<File, SpaResourceSet> fileToResourceSet = new ConcurrentHashMap<>();

  public SpaResourceSets(
      WebResourceRoot root, String webAppMount, String base, String internalPath) {
    super(root, webAppMount, base, internalPath);
    this.cacheReloadDelay = Optional.empty();

    this.spaCacheReloadManager = new SpaCacheReloadManager();

    File baseDir = new File(base);
    // The watcher's scan logs duplicate names instead of throwing, while the immediate scan below
    // throws, so a bad layout fails construction only.
    this.directoryWatcher =
        new DirectoryWatcher(baseDir.toPath(), collectResourceSets(baseDir, SpaResourceSets::logErrorMessage));
    collectResourceSets(baseDir, SpaResourceSets::throwIllegalStateException).run();
  }

  /**
   * Allows a custom cache reload delay.
   */
  SpaResourceSets(
      WebResourceRoot root, String webAppMount, String base, String internalPath, Duration cacheReloadDelay) {
    super(root, webAppMount, base, internalPath);
    this.cacheReloadDelay = Optional.of(cacheReloadDelay);

    this.spaCacheReloadManager = new SpaCacheReloadManager(cacheReloadDelay);

    File baseDir = new File(base);
    this.directoryWatcher =
        new DirectoryWatcher(baseDir.toPath(), collectResourceSets(baseDir, SpaResourceSets::logErrorMessage));
    collectResourceSets(baseDir, SpaResourceSets::throwIllegalStateException).run();
  }

  private Runnable collectResourceSets(File baseDir, Consumer<String> failureHandler) {
    return () -> {
      Map<File, SpaResourceSet> newResourceSets = findNewResourceSets(baseDir, failureHandler);
      if (!newResourceSets.isEmpty()) {
        fileToResourceSet.putAll(newResourceSets);
        // A single reload is scheduled per scan that found something, not one per new set.
        spaCacheReloadManager.setCacheReloadAttributeWithDelay(getRoot().getContext().getServletContext());
      }
    };
  }

  private Map<File, SpaResourceSet> findNewResourceSets(
      File baseDirectory, Consumer<String> failureHandler) {

    List<File> resourceSetFiles = new ArrayList<>();
    traverseFolderRecursively(baseDirectory, resourceSetFiles);

    // The check covers every found file, including those already mounted. For example, a/x.zip
    // plus b/x gives the name x twice, so the whole scan mounts nothing and existing mounts stay.
    Set<String> duplicateFileNames = getDuplicateFileNames(resourceSetFiles);
    if (!duplicateFileNames.isEmpty()) {
      failureHandler.accept(String.format(
          "UI resource set directory '%s' contains duplicate file names: '%s'. "
              + "Make sure that the resource set files have unique names.",
          getBase(), String.join("', '", duplicateFileNames)));

      return Collections.emptyMap();
    }

    // A zip replaced at the same path is already a key, so it is not remounted here;
    // SpaCustomizationZipResourceSet detects that change itself.
    List<File> newResourceSets =
        resourceSetFiles.stream().filter(file -> !fileToResourceSet.containsKey(file)).toList();
    return createResourceSets(newResourceSets);
  }

  /**
   * Depth-first: zips and valid dir sets are collected, and only the other entries are descended
   * into. Null from listFiles, for example on an unreadable folder, ends that branch.
   */
  private void traverseFolderRecursively(File currentDirectory, List<File> resourceSetFiles) {

    File[] filesInDir = currentDirectory.listFiles();

    if (filesInDir == null || filesInDir.length == 0) {
      return;
    }

    List<File> zipResourceSetFiles =
        Arrays.stream(filesInDir).filter(SpaResourceSets::isValidZipResourceSet).toList();
    resourceSetFiles.addAll(zipResourceSetFiles);

    List<File> dirResourceSetFiles =
        Arrays.stream(filesInDir).filter(SpaResourceSets::isValidDirResourceSet).toList();
    resourceSetFiles.addAll(dirResourceSetFiles);

    Arrays.stream(filesInDir)
        .filter(SpaResourceSets::isTraversableFolder)
        .forEach(file -> traverseFolderRecursively(file, resourceSetFiles));
  }

  /**
   * Matches by path suffix alone; createResourceSets splits files from directories afterwards.
   */
  private static boolean isValidZipResourceSet(File file) {
    return file.getAbsolutePath().endsWith(".zip");
  }

  /**
   * listFiles returns null for a plain file, so only non-empty directories can qualify.
   */
  private static boolean isValidDirResourceSet(File file) {
    File[] folderContent = file.listFiles();
    return folderContent != null
        && folderContent.length > 0
        && folderHasValidDirResourceSetFolderStructure(folderContent);
  }

  /*
    A valid dir resource set is a folder containing a non-empty assets folder
    with a nested custom entry, for example <name>/assets/custom.
    Its content is mounted to <webAppMount>/<name>.
   */
  private static boolean folderHasValidDirResourceSetFolderStructure(File[] folderContent) {
    Optional<File> assetsFolder =
        Arrays.stream(folderContent).filter(file -> file.getName().equals("assets")).findFirst();
    if (assetsFolder.isEmpty()) {
      return false;
    }

    File[] assetsFolderContent = assetsFolder.get().listFiles();
    if (assetsFolderContent == null || assetsFolderContent.length == 0) {
      return false;
    }

    return Arrays.stream(assetsFolderContent)
        .anyMatch(file -> file.getName().equals("custom"));
  }

  /**
   * Regular non-zip files also pass here, but their listFiles is null, so the recursive call
   * returns immediately.
   */
  private static boolean isTraversableFolder(File file) {
    return !isValidZipResourceSet(file) && !isValidDirResourceSet(file);
  }

  /*
    All identified resource sets must have unique names, since each one
    is mounted below the web app mount under its own name.
   */
  private static Set<String> getDuplicateFileNames(List<File> resourceSetFiles) {
    // add returns false for a name already seen, so each repeated name is kept once. For example,
    // names x, y, x give {x}.
    Set<String> uniqueFileNames = new HashSet<>();
    return resourceSetFiles.stream()
        .map(SpaResourceSets::getNameWithoutFileExtension)
        .filter(n -> !uniqueFileNames.add(n))
        .collect(Collectors.toSet());
  }

  /**
   * Removes every occurrence of ".zip", not only a suffix. For example, "theme.zip" becomes
   * "theme", and "a.zip.b" becomes "a.b".
   */
  private static String getNameWithoutFileExtension(File file) {
    return file.getName().replace(".zip", "");
  }

  /**
   * Directories become DirResourceSets and regular files become zip sets. The two maps have no
   * keys in common, so putAll merges them without overwriting.
   */
  private ConcurrentMap<File, SpaResourceSet> createResourceSets(
      List<File> resourceSetFiles) {
    ConcurrentMap<File, SpaResourceSet> resourceSetEntries =
        createFileToSpaResourceSetEntries(
            resourceSetFiles,
            File::isDirectory,
            this::createNewDirResourceSet);
    resourceSetEntries.putAll(createFileToSpaResourceSetEntries(
        resourceSetFiles, File::isFile, this::createNewZipResourceSet));
    return resourceSetEntries;
  }

  /**
   * The builder runs while the map is collected, so building an entry already registers its
   * resource set with the root.
   */
  private ConcurrentMap<File, SpaResourceSet> createFileToSpaResourceSetEntries(
      List<File> resourceSetFiles,
      Predicate<File> spaResourceSetDistinguisher,
      Function<File, SpaResourceSet> spaResourceSetBuilder) {
    return resourceSetFiles.stream()
        .filter(spaResourceSetDistinguisher)
        .collect(Collectors.toConcurrentMap(UnaryOperator.identity(), spaResourceSetBuilder));
  }

  private SpaResourceSet createNewDirResourceSet(File file) {
    return SpaResourceSet.spaDirResourceSet(
        getRoot(),
        appendResourceSetNameToWebAppMount(getWebAppMount(), getNameWithoutFileExtension(file)),
        file.getAbsolutePath());
  }

  private static String appendResourceSetNameToWebAppMount(
      String webAppMount, String resourceSetName) {
    // For example, mount "/ui" and name "theme" give "/ui/theme".
    return webAppMount + "/" + resourceSetName;
  }

  private SpaResourceSet createNewZipResourceSet(File zipFile) {
    Duration reloadDelay = cacheReloadDelay.orElse(SpaCacheReloadManager.DEFAULT_CACHE_RELOAD_DELAY);
    return SpaResourceSet.spaZipResourceSet(
        getRoot(),
        appendResourceSetNameToWebAppMount(
            getWebAppMount(), getNameWithoutFileExtension(zipFile)),
        zipFile.toPath(),
        reloadDelay);
  }

  /**
   * Used by the construction-time scan, so the exception escapes the constructor.
   */
  private static void throwIllegalStateException(String errorMessage) {
    throw new IllegalStateException(errorMessage);
  }

  /**
   * Prefixes the message with the current instant before logging it at error level.
   */
  private static void logErrorMessage(String errorMessage) {
    LOG.error(
        EDefaultLogType.GENERIC_LOG_TYPE,
        String.format("%s ERROR - SpaResourceSets: %s", Instant.now().toString(), errorMessage));
  }
}
