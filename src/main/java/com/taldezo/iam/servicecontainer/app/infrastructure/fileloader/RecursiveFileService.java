/*
 * Recursively searches one directory tree for regular files whose bare file name fully matches a
 * regular expression, and deletes single files on request. The directory and pattern are fixed at
 * construction and shared by every call. findFiles walks the tree lazily, filters and converts
 * each path, and returns a sorted list. Any I/O error, including one raised mid-walk, surfaces as
 * a FailureException, as does any failed delete.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.fileloader;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.servicecontainer.app.domain.service.fileloader.FileService;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

/**
 * The generated constructor takes the directory first and the filename pattern second, matching
 * the order of the final fields.
 */
@RequiredArgsConstructor
public final class RecursiveFileService implements FileService {

    private static final ELogger LOG = ELoggerFactory.getLogger(RecursiveFileService.class);

    private final File directory;
    private final Pattern filenameFilter;

    @Override
    public List<File> findFiles() {
        try {
            // The walk includes the start directory itself and is closed by try-with-resources,
            // releasing its open directory handles. A missing start directory throws here and ends
            // up in the IOException handler below.
            try (Stream<Path> path = Files.walk(directory.toPath())) {
                try {
                    // sorted() uses File's natural path ordering, so "a/b.txt" comes before
                    // "a/c.txt"; toList() returns an unmodifiable list.
                    List<File> files = path
                            .filter(Files::isRegularFile)
                            .filter(file -> isMatchingRegexFilter(file, filenameFilter))
                            .map(Path::toFile)
                            .sorted()
                            .toList();
                    LOG.debug(String.format("Found %d matching files: %s", files.size(), files));
                    return files;
                } catch (UncheckedIOException e) {
                    // errors during the traversal are reported wrapped; unwrap them for the handlers below
                    throw e.getCause();
                }
            }
        } catch (AccessDeniedException e) {
            // AccessDeniedException is a subclass of IOException, so it must be caught before the
            // general handler to get its own message.
            throw new FailureException(String.format("Permission error while accessing: %s", e.getMessage()));
        } catch (IOException e) {
            throw new FailureException("Error while listing files: " + e.getMessage(), e);
        }
    }

    @Override
    public void deleteFile(File file) {
        try {
            Files.delete(file.toPath());
            LOG.info(String.format("File %s deleted", file));
        } catch (NoSuchFileException e) {
            // A missing file is reported on its own; other failures, such as a non-empty
            // directory, fall through to the general handler.
            throw new FailureException(String.format("Error while deleting nonexistent file %s", file));
        } catch (IOException e) {
            throw new FailureException(String.format("Error while deleting file %s: %s", file, e.getMessage()));
        }
    }

    /**
     * matches() needs the whole name to match: ".*\\.xml" accepts "a.xml" but not "a.xml.bak".
     */
    private static boolean isMatchingRegexFilter(Path path, Pattern filenamePattern) {
        Path fileName = path.getFileName();
        // getFileName() returns null for a root path, which is treated as not matching.
        if (fileName == null) {
            return false;
        }
        return filenamePattern.matcher(fileName.toString()).matches();
    }
}
