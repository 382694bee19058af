/*
 * Checks a remote updates feed against the installed version and, on a later call, hands control
 * to an external updater. checkUpdate, directly or through checkUpdateAsync, compares the version
 * from the install4j application registry with the first newVersion in the feed. When they differ,
 * it writes a marker file under user\settings, which may hold the minimal feed URL. update reads
 * that marker, deletes it, launches the updater executable through cmd with the marker's text as
 * its argument, and exits the JVM. The marker file is the only state shared between the two steps.
 */
package com.sysarex.sysarex.update;

import com.install4j.api.ApplicationRegistry;
import com.sysarex.lib.app.MainApp;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Updater {
    
    private static Logger LOGGER = LoggerFactory.getLogger(Updater.class);
            
    private static final String UPDATE_URL = "https://updates.example/install/sq4/updates.xml";
    private static final String UPDATE_MIN_URL = "https://updates.example/install/sq4_min/updates.xml";
    private static final String UPDATE_FILENAME = "SQ4Updater.exe";
    /**
     * Marker file whose presence makes update() run the updater; an empty file means a full
     * update, and non-empty text becomes the updater's argument.
     */
    private static final String UPDATE_REQUIRED_FILE = "update.txt";
    /**
     * Installed and available versions are expected to look like this prefix followed by a build
     * number, for example "Build 41".
     */
    private static final String BUILD_PREFIX = "Build";
    
    /**
     * Returns quietly when no marker exists; otherwise it never returns normally, because the JVM
     * exits once the updater process has been started.
     */
    public void update() throws IOException{
        
        LOGGER.info("Checking if update file exists.");
        String currentFolder = getCurrentFolder();
        
        File settingsFolder = new File(currentFolder, "user\\settings");
        File updateFile = new File(settingsFolder, UPDATE_REQUIRED_FILE);
       
        if (!updateFile.exists()){
            return;
        }
        
        // The update file may contain the URL of an alternative updates.xml passed to the updater
        String updateArguments = new String(Files.readAllBytes(updateFile.toPath()));
        // The marker is deleted before launching, so the next start does not run the updater
        // again.
        updateFile.delete();
           
        updateArguments = updateArguments.trim();
        // an argument list: a folder with spaces stays one argument ("" is start's window title)
        List<String> command = new ArrayList<>(Arrays.asList("cmd", "/c", "start", "\"\"", currentFolder + "/" + UPDATE_FILENAME));
        if (!updateArguments.isEmpty()){
            if (isValidUpdateArgument(updateArguments)){
                command.add(updateArguments);
            } else {
                LOGGER.warn("Ignoring invalid updater argument in " + UPDATE_REQUIRED_FILE);
            }
        }
        LOGGER.info("Executing command: " + command);
        new ProcessBuilder(command).start();
        // The application exits right away and does not wait for the started updater.
        System.exit(0);
    }

    /**
     * Rejects any double quote or ISO control character; the empty string would pass, but update()
     * only calls this for non-empty text.
     */
    private static boolean isValidUpdateArgument(String argument) {
        for (int i = 0; i < argument.length(); i++) {
            char c = argument.charAt(i);
            if (c == '"' || Character.isISOControl(c)) {
                return false;
            }
        }
        return true;
    }

    private boolean isAutoupdateAllowed() {
        return Boolean.parseBoolean(MainApp.settings().get( "autoUpdate", "true"));
    }
    
    /**
     * Returns true only when a marker file was written; force skips the autoUpdate setting, which
     * defaults to true when unset.
     */
    public boolean checkUpdate(boolean force) throws IOException {
        LOGGER.info("Checking if update exists on server.");
        
        boolean autoupdateAllowed = isAutoupdateAllowed();
        LOGGER.info("Checking for update allowed: " + autoupdateAllowed);
        if (!autoupdateAllowed && !force){
            LOGGER.info("Skipping autoupdate process.");
            return false;
        }
        
        String currentFolder = getCurrentFolder();
        
        ApplicationRegistry.ApplicationInfo applicationInfoByDir = null;
        try {
            applicationInfoByDir = ApplicationRegistry.getApplicationInfoByDir(new File(currentFolder));

            if (applicationInfoByDir == null) {
                LOGGER.error("No aplication info was found in folder: " + currentFolder);
                return false;
            }
        } catch (Exception ex){
            LOGGER.error("No aplication info was found in folder: " + currentFolder);
            return false;
        }
        
        
        String version = applicationInfoByDir.getVersion();
        LOGGER.info("Installed version:" + version);
        
        String lastVersion = getLastVersion(UPDATE_URL);
        LOGGER.info("Available version:" + lastVersion);
         
        
        // A null version on either side counts as up to date, so a failed feed download never
        // triggers an update.
        if (isVersionOK(version, lastVersion)){
            LOGGER.info("Current version is up to date. Skipping update.");
            return false;
        }
        
        LOGGER.info("Creating update file. Installed version:" + version + ", available version:" + lastVersion);
        
        File settingsFolder = new File(currentFolder, "user\\settings");
        File updateFile = new File(settingsFolder, UPDATE_REQUIRED_FILE);
        
        // createNewFile leaves the file empty on the full-update path, and update() then passes no
        // argument.
        updateFile.createNewFile();
        
        if (isMinimalUpdateRequired(version, lastVersion)){
            LOGGER.info("Using minimal updater");
            Files.write(updateFile.toPath(), UPDATE_MIN_URL.getBytes());
        } else {
             LOGGER.info("Using common full updater");
        }
        
        return true;
    }

    /**
     * Strips the prefix length and parses the rest. For example, "Build 41" and "Build 42" give 41
     * and 42; since 41+1 equals 42, the minimal feed is then checked. A missing prefix or a
     * non-numeric rest throws, which is caught and falls back to the full updater.
     */
    private boolean isMinimalUpdateRequired(String installedVersion, String availableVersion) {
        try {
            Long installedBuild = Long.parseLong(installedVersion.substring(BUILD_PREFIX.length()).trim());
            Long availableBuild = Long.parseLong(availableVersion.substring(BUILD_PREFIX.length()).trim());
            
            boolean isNext = (installedBuild+1 == availableBuild);
            LOGGER.info("Checking if new version is next one: " + isNext);
            return isNext && existsNextUpdateXml(availableVersion);
            
        } catch (Exception ex){
            LOGGER.error("Error while checking minimal update", ex);
            return false;
        }
    }

    /**
     * The minimal feed must announce exactly the same version string as the main feed; an
     * unreachable or empty minimal feed yields false.
     */
    private boolean existsNextUpdateXml(String version) {
        String lastVersion = getLastVersion(UPDATE_MIN_URL);
        if (lastVersion == null){
            LOGGER.info("Updater.xml for minimal installer doesn't exists");
            return false;
        }
        return version.equals(lastVersion);
    }
        
    /**
     * The result is discarded; the only effect that lasts is the marker file that update() picks
     * up later.
     */
    public void checkUpdateAsync(){
        LOGGER.info("Checking update async");
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                try {
                    checkUpdate(false);
                } catch (IOException ex) {
                    LOGGER.error("", ex);
                }
            }
        }).start();
    }
    
    /**
     * Absolute working directory with backslashes turned into forward slashes, for example C:\App
     * becomes C:/App.
     */
    public static String getCurrentFolder (){
        return new File("").getAbsolutePath().replaceAll(Pattern.quote("\\"), "/");
    }

    private boolean isVersionOK(String installedVersion, String availableVersion) {
        if (installedVersion == null || availableVersion == null){
            return true;
        }
        return installedVersion.trim().equalsIgnoreCase(availableVersion.trim());
    }
    
    /**
     * Returns the first non-empty newVersion attribute among the entry elements, or null if there
     * is none or if the download or parsing fails.
     */
    private String getLastVersion(String url) {
        LOGGER.info("Checking last available version...");
        try
        {
            // External entities, external DTD loading, XInclude and entity expansion are switched
            // off before the remote document is parsed.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            dbf.setXIncludeAware(false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();  
            Document doc = db.parse(new URL(url).openStream());  

            NodeList nList = doc.getElementsByTagName("entry");
            LOGGER.info("Entries count in xml: " + nList.getLength());
            for (int i=0; i<nList.getLength(); i++){
                Element entry = (Element) nList.item(i);
                String newVersion = entry.getAttribute("newVersion");
                LOGGER.info("New version: " + newVersion);
                // DOM's getAttribute returns an empty string for a missing attribute, so such an
                // entry is skipped and the next one is tried.
                if (newVersion != null && !newVersion.isEmpty()){
                    return newVersion;
                }
            }
        }
        catch (Exception ex) {
            LOGGER.error("Error while checking last version", ex);
        }
        return null;
    }

    
}
