/*
 * Reads SIM, device and network values such as IMSI, MCC, MNC and signal strength from
 * fakesim.properties in a given directory and returns each one as a raw string.
 */
package com.ixnotec.nmc.sihome;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class FakeSim {
    Properties props;
    boolean present;
    
    public FakeSim(String path) {
         props = new Properties();
        File fakeSimF = new File(path, "fakesim.properties");
        SiLog.d("Checking for fakesim properties in " + fakeSimF.getAbsolutePath());
        // present records only that the file exists; a read error is logged and leaves props
        // holding whatever was loaded, possibly nothing.
        present = fakeSimF.exists();
        if (present) {
          SiLog.d("Found fakesim properties");
          try {
            try (FileInputStream in = new FileInputStream(fakeSimF)) {
              props.load(in);
            }
          } catch (IOException ex) {
            SiLog.e("Error loading fakesim properties: " + ex.toString());
          }
        }
    }
    
    /**
     * Each getter returns the raw value for its key, or null when the file was missing or lacks
     * that key; no parsing or defaults are applied.
     */
    public String getImsi() {
      return props.getProperty("imsi");
    }
    
    public String getImei() {
      return props.getProperty("imei");
    }
    
    public String getMcc() {
      return props.getProperty("mcc");
    }
    
    public String getMnc() {
      return props.getProperty("mnc");
    }
    
    public String getLongname() {
      return props.getProperty("longname");
    }
    
    public String getHwid() {
      return props.getProperty("hwid");
    }
    
    public String getSubID() {
      return props.getProperty("subid");
    }
    
    public String getSysID() {
      return props.getProperty("sysid");
    }
    
    public String getNetworkID() {
      return props.getProperty("networkid");
    }
    
    public String getMdn() {
      return props.getProperty("mdn");
    }
    
    public String getRoaming() {
      return props.getProperty("roaming");
    }
    
    public String getBaseStationID() {
      return props.getProperty("basestationid");
    }
    
    public String getNetworkType() {
      return props.getProperty("networktype");
    }
    
    public String getSignalStrength() {
      return props.getProperty("signalstrength");
    }
    
    public String getFlightMode() {
      return props.getProperty("flightmode");
    }
        

}
