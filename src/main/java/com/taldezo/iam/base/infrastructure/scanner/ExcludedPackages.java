/*
 * Holds one public constant: a list of package name prefixes covering the Java platform namespaces
 * and many third-party library roots, with no behaviour of its own.
 */
package com.taldezo.iam.base.infrastructure.scanner;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class ExcludedPackages {


    /**
     * Entries are dotted prefixes of one or two segments with no trailing dot, such as "java" or
     * "org.apache", kept in alphabetical order with no duplicates. The annotation turns off the
     * SpotBugs MS_PKGPROTECT check for this public static array. Because final fixes only the
     * reference, any code that writes an element changes the list for every reader.
     */
    @SuppressFBWarnings("MS_PKGPROTECT")
    public static final String[] EXCLUDED_PACKAGES = new String[] {
            "com.aspose",
            "com.cloudhopper",
            "com.ctc",
            "com.eatthepath",
            "com.esotericsoftware",
            "com.fasterxml",
            "com.github",
            "com.google",
            "com.googlecode",
            "com.microsoft",
            "com.mysql",
            "com.nimbusds",
            "com.sun",
            "com.thoughtworks",
            "com.unboundid",
            "com.vaadin",
            "com.vasco",
            "com.yubico",
            "com.zaxxer",
            "inet.ipaddr",
            "io.grpc",
            "io.micrometer",
            "io.netty",
            "io.opencensus",
            "io.opentelemetry",
            "io.prometheus",
            "io.swagger",
            "jakarta",
            "java",
            "javassist",
            "javax",
            "lombok",
            "ma.glasnost",
            "net.bytebuddy",
            "net.java",
            "nonapi.io",
            "oracle",
            "org.apache",
            "org.bouncycastle",
            "org.checkerframework",
            "org.codehaus",
            "org.conscrypt",
            "org.eclipse",
            "org.glassfish",
            "org.h2",
            "org.hibernate",
            "org.jboss",
            "org.joda",
            "org.jooq",
            "org.jsoup",
            "org.jvnet",
            "org.mariadb",
            "org.postgresql",
            "org.redisson",
            "org.snakeyaml",
            "org.springframework",
            "org.threeten",
            "org.tuckey",
            "org.w3c",
            "org.yaml",
            "picocli",
            "reactor",
            "software.amazon",
            "waffle"};
}
