/*
 * Maps a MIME type to a configuration format: only "text/xml", compared ignoring case, gives XML;
 * any other value, null included, gives YAML.
 */
package com.taldezo.iam.plugin.configeditor.util;

import com.taldezo.iam.system.config.ConfigFormat;

public class ConfigMimeTypes {

   public static final String MIME_TYPE_XML = "text/xml";
   public static final String MIME_TYPE_YAML = "application/yaml";

   private ConfigMimeTypes() {
   }

   public static ConfigFormat configFormatForMimeType(String mimeType) {
      if (MIME_TYPE_XML.equalsIgnoreCase(mimeType)) {
         return ConfigFormat.XML_FORMAT;
      }
      return ConfigFormat.YAML_FORMAT;
   }
}
