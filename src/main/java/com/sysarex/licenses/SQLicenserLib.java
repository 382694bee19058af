/*
 * Static helpers for license handling: reading and writing a license file encrypted with a fixed
 * TripleDES key, parsing its XML into an SQLicense, decrypting a stored hash with an embedded RSA
 * public key, computing MD5 control hashes, and probing the machine (MAC address, drive C serial,
 * a registry value) to build a hardware id. The file holds the XML text ending in
 * </license_verify>, followed directly by the Base64 of the hash. saveLicenseFile writes that
 * layout and loadLicenseXmlFromFile splits on the closing tag, so the two must change together.
 * License operations report failure as SQLicenseException with a numeric code. The hardware probes
 * instead return "N/A (n)" markers, an empty string or -1.
 */
package com.sysarex.licenses;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class SQLicenserLib {
	public static final Logger Log = LoggerFactory.getLogger("SQLicenser");	
	
	/**
	 * Decrypts the whole file and joins its lines, then cuts right after the closing tag; 17 is
	 * the length of "</license_verify>", so the XML keeps the tag and everything after it is
	 * Base64-decoded as the hash. Any failure, from a missing file to bad padding, becomes code
	 * 11.
	 */
	public static SQLicenseXml loadLicenseXmlFromFile(String fPath) throws SQLicenseException {

		try {
		
			SQLicenseXml licenseXml = new SQLicenseXml();
		
			// Type 10 marks a license loaded from a file; parseLicenseXml reads the type to pick
			// its error code, 20 for type 5 and 27 otherwise.
			licenseXml.type = 10;
	
			String licenseFileContent = "";
			String line = null;
			
			// Get a DESede (TripleDES) key from the raw key data.
			DESedeKeySpec desKeySpec = new DESedeKeySpec(Base64.decodeBase64("pA6WsWpoltq4jNg4Kp50lpQIYXt4pQ4pIQ==")); 
            SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DESede"); 
            SecretKey key = keyfactory.generateSecret(desKeySpec); 
            
			Cipher cipher = Cipher.getInstance("DESede");
			cipher.init(Cipher.DECRYPT_MODE, key);
			
			// read file
			CipherInputStream cipin = new CipherInputStream(new FileInputStream(fPath), cipher);
			// The reader decodes with the platform default charset, the same charset that getBytes
			// uses in saveLicenseFile.
			BufferedReader buffer = new BufferedReader (new InputStreamReader(cipin));
			// readLine drops line breaks, so any newlines inside the stored XML are lost in
			// licenseFileContent.
			while ((line = buffer.readLine()) != null) {
			  licenseFileContent+=line;
			} 
			
			int index = licenseFileContent.indexOf("</license_verify>");
			
			licenseXml.xml = licenseFileContent.substring(0, index+17);
			licenseXml.hash = Base64.decodeBase64(licenseFileContent.substring(index+17));
			
			cipin.close();
			
			return licenseXml;
		}
		catch(Exception e) {
			throw new SQLicenseException(11);
		}
		
	}
	
	/**
	 * Prefers the getmac result and falls back to the Java lookup when that result is empty, an
	 * "N/A" marker, or shorter than 6 characters; the fallback can itself return an "N/A (n)"
	 * marker, which the caller then receives as the address.
	 */
	public static String getMacAddress() {
		
		String macAddress = findMacByScript();
		if (macAddress.equals("") || macAddress.startsWith("N/A") || macAddress.length()<6) {
			macAddress = findMacByJava();
		}
		return macAddress;
	}
	
	// Fallback used when the getmac command yields no usable address.
	private static String findMacByJava()
	{
	        try {
	                InetAddress ip = InetAddress.getLocalHost();
	                if(ip == null)
	                        return "N/A (1)";
	                
	                NetworkInterface network = NetworkInterface.getByInetAddress(ip);
	                if(network == null) {
	                        return "N/A (2)";
	                }
	
	                byte[] mac = network.getHardwareAddress();
	                if(mac == null)
	                        return "N/A (3)";
	                
	                // Formats each byte as two uppercase hex digits joined by hyphens, e.g. bytes
	                // 0x0A, 0x1B give "0A-1B", the same style getmac prints.
	                StringBuilder sb = new StringBuilder();
	                for(int i = 0; i < mac.length; i++)
	                        sb.append(String.format("%02X%s", mac[i],
	                                        (i < mac.length - 1) ? "-" : ""));
	                
	                return sb.toString();
	        }
	        catch (Exception ex)
	        {
	                return "N/A (4)";
	        }
	}
	
	/**
	 * Runs getmac in CSV, verbose, no-header mode and treats rows with exactly four
	 * comma-separated fields as adapters, with field 1 as the name and field 2 as the address.
	 * Splitting on bare commas means a quoted field containing a comma changes the count, and that
	 * row is skipped.
	 */
	private static String findMacByScript() {
		
			   Process aProc;
		       try {
		               String macAddress = "";
		               aProc=Runtime.getRuntime().exec("getmac /FO csv /V /nh");
			       InputStream procOut = new DataInputStream(aProc.getInputStream());
			       BufferedReader br = new BufferedReader(new InputStreamReader(procOut));
			       String strLine;
			       while ((strLine = br.readLine()) != null) {
			    	   String[] result = strLine.split(",");
			    	   // skip lines that are not adapter rows, e.g. informational messages
			    	   if (result.length!=4) {
			    		   continue;
			    	   }
			    	   String name = result[1].replace('"', ' '); name = name.trim();
			    	   String mac = result[2].replace('"', ' '); mac = mac.trim();
			    	   // Addresses containing "00-00-00-00" are passed over.
			    	   if (mac.contains("00-00-00-00")) continue;
			    	   // Each accepted address overwrites the previous one, so if every adapter
			    	   // name contains "luetoot", the last such adapter's address is returned.
			    	   macAddress = mac;			    	   			    	   
			    	   // stop at the first adapter that is not bluetooth
		           	   if (!name.contains("luetoot")) {
		           		   break;
		           	   }
		       	   }			       
			       // Destroying the process before waitFor lets the wait return even when the loop
			       // broke early and getmac still has output left.
			       aProc.destroy();
			       aProc.waitFor();
			       macAddress = macAddress.trim();
			       return macAddress;
		       } catch (Exception e) {
			       Log.error("Failed to get the Mac Address. Exc.", e);
			       return "N/A (0)";
		       }
		}
	
	/**
	 * Writes a temporary VBScript that echoes the serial number of drive C, runs it with cscript,
	 * and joins its stdout. The result is cut to 30 characters and then trimmed. Any failure is
	 * logged and gives "".
	 */
	public static String getDiskSN() {
		try {
		      // create vbs file
		      String diskSN = "";
		      File file = File.createTempFile("realhowto",".vbs");
		      file.deleteOnExit();
		      FileWriter fw = new java.io.FileWriter(file);
			 	  
		      String vbs =
		         "Set objFSO = CreateObject(\"Scripting.FileSystemObject\")\n"
		        +"Set colDrives = objFSO.Drives\n"
		        +"Set objDrive = colDrives.item(\"C\")\n"
		        +"Wscript.Echo objDrive.SerialNumber";
		      fw.write(vbs);
		      fw.close();
		      
		      // get stdout from vbs		    
		      Process p = Runtime.getRuntime().exec("cscript //NoLogo " + file.getPath());
		      BufferedReader input =
		        new BufferedReader
		          (new InputStreamReader(p.getInputStream()));
		      String line;
		      while ((line = input.readLine()) != null) {
		        diskSN += line;
		      }
		      input.close();  		      
		      if (diskSN.length()>30) {
		    	  diskSN = diskSN.substring(0, 30);
		      }
		      diskSN = diskSN.trim();
		      return(diskSN);
		    }
		    catch(Exception e){
		      Log.error("Failed to get the Disk SN. Exc.", e);
		    }	
		    return("");
	}
	
	/**
	 * Returns false when the file could not be deleted, including when it does not exist.
	 */
	public static boolean removeLicenseFile(String licenseFilePath) {
		File f = new File(licenseFilePath);
		return f.delete();
	}
	
	public static boolean licenseFileExists(String licenseFilePath) {
		// A null or empty path counts as absent without touching the file system.
		if (licenseFilePath==null || licenseFilePath.equalsIgnoreCase("")) return false;
		File f = new File(licenseFilePath);
		return f.exists();
	}
	
	/**
	 * Encrypts the XML bytes, then the Base64 of the hash, with the same key the loader uses.
	 * There is no separator, so the XML must end with </license_verify> for loadLicenseXmlFromFile
	 * to split it back. Failures become code 12.
	 */
	public static void saveLicenseFile(SQLicenseXml licenseXml, String licenseFilePath) throws SQLicenseException {
		
		try {
			// Get a DESede (TripleDES) key from the raw key data.
			DESedeKeySpec keyspec = new DESedeKeySpec(Base64.decodeBase64("pA6WsWpoltq4jNg4Kp50lpQIYXt4pQ4pIQ==")); 
            SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DESede"); 
            SecretKey key = keyfactory.generateSecret(keyspec); 
            
			Cipher cipher = Cipher.getInstance("DESede");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			
			// save file
			CipherOutputStream cipout = new CipherOutputStream(new FileOutputStream(licenseFilePath), cipher);
			cipout.write(licenseXml.xml.getBytes());
			cipout.write(Base64.encodeBase64(licenseXml.hash));			
			
			cipout.flush();
			// close finalizes the cipher and writes the last padded block; flush alone leaves that
			// block unwritten.
			cipout.close();
			
		}
		catch(Exception e) {
			throw new SQLicenseException(12);
		}
		
	}
	
	/**
	 * Copies each direct element child of the root into the license as name and value, using the
	 * text of the child's first node. Empty elements and the placeholder "-" both become "". A
	 * child whose first node is an element has a null value, and the resulting exception takes the
	 * error path.
	 */
	public static SQLicense parseLicenseXml(SQLicenseXml licenseXml) throws SQLicenseException {
		
		try {
			
			SQLicense license = new SQLicense();
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// no external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(licenseXml.xml));
			org.w3c.dom.Document doc = db.parse(is); 
			// normalize merges adjacent text nodes, so getFirstChild returns the element's whole
			// text and not a fragment of it.
			doc.normalize();
			
			Element root = doc.getDocumentElement();
			Node child = root.getFirstChild();
			while (child != null) {
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					if (child.getFirstChild()==null) {
						license.set(child.getNodeName(), ""); 
					}
					else {
						String value = child.getFirstChild().getNodeValue();
						if (value.equals("-")) value = "";
						license.set(child.getNodeName(), value); 
					}
				}
				child = child.getNextSibling();
			}
			
			return license;
		}
		catch(Exception e) {
			// The error code depends on where the XML came from: type 5 maps to 20, and anything
			// else, such as the file type 10, maps to 27.
			if (licenseXml.type == 5) 
					throw new SQLicenseException(20);
			else throw new SQLicenseException(27);
		}
		
	}
	
	/**
	 * Decrypts the hash with the embedded RSA public key using PKCS#1 padding, which undoes an
	 * encryption made with the matching private key. It returns the recovered bytes as a
	 * default-charset string. Wrong length, bad padding or a key error all become code 19.
	 */
	public static String decryptLicenseXmlSignature(byte[] hash) throws SQLicenseException {
		try {
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decodeBase64("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0pPfmfzhvplT3M8G6Jh9mPDksqwErymzzqKtpKK7qflHmGnvQHX1JYq1qNjWzMqFklNCIq6B4u/VMxsnKThviZ39jEUhJnsZFB/Z76KusM/xfya+C+jCbINUhNnEyntu5laE53EuWKRviE70NidVrhFjsJGSdXfEDWE8gaYBF+u/aKrNecA6a24ux93xOV6e1AQO4VJC8pYM3pD9QstC6XIDZ0JiobfNnKi+1YfbN8XI8nC6/PqimW3Hay9wRkZQ8YgY/0wbezTs7O0Dp3JC+EmeV/pLA52tYLjUqIF86O4fpT7EqINjZQsw94VGk5e3WIlkfhGIBsoxLQ1HZtQOeQIDAQAB"));
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			RSAPublicKey RSApublicKey = (RSAPublicKey) keyFactory.generatePublic(keySpec);
			
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
            cipher.init(Cipher.DECRYPT_MODE, RSApublicKey);
            return new String(cipher.doFinal(hash));
		}
		catch(Exception e) {
			throw new SQLicenseException(19);
		}
	   
	}
	
	/**
	 * Returns the MD5 hex digest of the XML; a hashing failure becomes code 17.
	 */
	public static String generateControlHash(String xml) throws SQLicenseException {
		
		String txt = "";
		
		try {
			
			txt = md5(xml);
			
		} catch(Exception e) {
			throw new SQLicenseException(17);
		}
		
		return txt;
		
	}
	
	/**
	 * Hashes the text's default-charset bytes and returns 32 lowercase hex characters.
	 */
	private static String md5(String text) throws Exception {
		  try {
	            MessageDigest algorithm = MessageDigest.getInstance("MD5");
	            algorithm.reset();
	            algorithm.update(text.getBytes());
	            byte[] messageDigest = algorithm.digest();
	            
	            StringBuffer hexString = new StringBuffer();
	            for (int i=0;i<messageDigest.length;i++) {
	                // Adding 0x100 before converting forces three digits, and substring(1) keeps
	                // the last two, so leading zeros survive, e.g. 0x0A becomes "10a" and then
	                // "0a".
	                hexString.append(
	                	Integer.toString(
	                			( messageDigest[i] & 0xff ) + 0x100, 16
				    	).substring( 1 )
				);
	            }
	            
	            return hexString.toString();
	        } catch(Exception e) {
	        	throw new Exception("Failed to create hash.", e);
	        }
	}
	
	/**
	 * Concatenates MAC, disk serial and the decimal dateid, hashes with MD5, uppercases, and keeps
	 * the first 12 hex characters. For example, "0A-1B", "ABC" and -1 hash the string
	 * "0A-1BABC-1". On failure it logs the error and returns "".
	 */
	public static String generateHardwareId(String MACaddress, String diskSN, long dateid) {
		String hardwareid = "";
		try {
			hardwareid = MACaddress+diskSN+dateid;
			hardwareid = md5(hardwareid);
			hardwareid = hardwareid.toUpperCase().substring(0, 12);
		} catch(Exception e) {
	       	Log.error("Failed to generate hardware id. Exc.", e);
		}
	    return hardwareid;
	}
	
	/**
	 * Despite the name, the value is the String hashCode of the MachineGuid registry value, an int
	 * widened to long. It is -1 when the read fails, including the LinkageError raised when JNA's
	 * native library cannot load.
	 */
	public static long getDateId () {
		long dateid = 0;
		String mguid = "";
		try {
			mguid = Advapi32Util.registryGetStringValue(
				    WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Cryptography",
				    "MachineGuid");
			dateid = mguid.hashCode();
		}
		catch(Exception | LinkageError e) {
			dateid = -1;
		}
		return dateid;  
	}
	
	/**
	 * Returns the absolute working directory with a trailing backslash, e.g. "C:\app" becomes
	 * "C:\app\".
	 */
	public static String getAppPath() {
		File currentDir = new File("");
        return currentDir.getAbsolutePath()+"\\";
	}
	
	
}
