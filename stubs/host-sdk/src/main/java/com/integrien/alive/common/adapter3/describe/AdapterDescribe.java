// Stand-in for the monitoring host's adapter SDK, which no registry serves.
package com.integrien.alive.common.adapter3.describe;

import com.integrien.alive.common.adapter3.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An adapter's describe file: its adapter kind and resource kinds.
 */
public class AdapterDescribe {
   private static final Logger LOGGER = Logger.getDefaultLogger(AdapterDescribe.class);
   /** The type attribute that marks the resource kind of adapter instances. */
   private static final String ADAPTER_INSTANCE_TYPE = "7";

   private String _adapterKind;
   private String _adapterInstanceKind;
   private final List<String> _resourceKinds = new ArrayList<>();

   public AdapterDescribe() {
   }

   /**
    * Reads the describe file at the path, or gives null, logged, when it can't.
    */
   public static AdapterDescribe make(String path) {
      try {
         Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
               .parse(new File(path));
         AdapterDescribe describe = new AdapterDescribe();
         describe._adapterKind = document.getDocumentElement().getAttribute("key");
         NodeList kinds = document.getElementsByTagName("ResourceKind");
         for (int i = 0; i < kinds.getLength(); i++) {
            Element kind = (Element) kinds.item(i);
            describe._resourceKinds.add(kind.getAttribute("key"));
            if (ADAPTER_INSTANCE_TYPE.equals(kind.getAttribute("type"))) {
               describe._adapterInstanceKind = kind.getAttribute("key");
            }
         }
         return describe;
      } catch (Exception e) {
         LOGGER.error("Cannot read describe file " + path + ": " + e);
         return null;
      }
   }

   public String getAdapterKind() {
      return _adapterKind;
   }

   public String getAdapterInstanceKind() {
      return _adapterInstanceKind;
   }

   public List<String> getResourceKinds() {
      return _resourceKinds;
   }
}
