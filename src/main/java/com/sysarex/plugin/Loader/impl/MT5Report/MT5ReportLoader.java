/*
 * Plugin entry that lets the host load HTML deal reports. It declares the htm and html extensions,
 * turns on adding commission and swap to order P/L at init, and hands each load to a fresh
 * MT5Report along with the progress bar the host set.
 */
package com.sysarex.plugin.Loader.impl.MT5Report;

import com.sysarex.lib.loader.LoadCache;
import com.sysarex.lib.loader.LoaderProgress;
import com.sysarex.lib.results.SQResultsGroup;
import com.sysarex.plugin.Loader.EAALoaderClass;
import com.sysarex.plugin.annotations.Category;
import com.sysarex.plugin.annotations.License;
import com.sysarex.plugin.annotations.Name;
import com.sysarex.plugin.annotations.ShortDesc;

import javax.swing.JMenuBar;
import javax.swing.JToolBar;

import net.xeoh.plugins.base.annotations.PluginImplementation;
import net.xeoh.plugins.base.annotations.meta.Author;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Author(name = "Alex Smith")
@Name(name = "MT5 report loader")
@Category(name = "Loaders")
@License(text = "Starter + Pro")
@ShortDesc(text = "Short description")
@PluginImplementation
public class MT5ReportLoader extends EAALoaderClass {
  public static final Logger Log = LoggerFactory.getLogger("MT5ReportLoader");

  public void changeEvent(String eventName, Object value) {
  }

  public String registerForChangeEvents() {
    return null;
  }
  
  @Override
  public void init() {
    super.init();  

    // add commissions and swaps to order P/L
    advancedLoadSettings.setAddCommSwapToPL(true);   
  }

  public String getProduct() {
    return "EAA";
  }

  public int getPreferredPosition() {
    return 0;
  }

  public void manageMenuToolbar(JMenuBar menuBar, JToolBar toolBar) {
  }

  @Override
  public String[] getFileExtensions() {
    return new String[] {"htm", "html"};
  }

  @Override
  public SQResultsGroup load(String fileName, LoadCache cache) throws Exception {
   
    // A new instance per call keeps one file's symbol list and initial deposit from carrying into
    // the next.
    MT5Report loader = new MT5Report();
    // progressBar stays null until setProgressBar is called, and MT5Report checks for null before
    // each use.
    return loader.load(fileName, progressBar, cache);
  }


  @Override
  public void setProgressBar(LoaderProgress theProgress) {
    progressBar = theProgress;
    
  }
  
  private LoaderProgress progressBar = null;
}
