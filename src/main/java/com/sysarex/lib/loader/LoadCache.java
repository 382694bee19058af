package com.sysarex.lib.loader;

import java.util.HashMap;

/**
 * What one loader has already read from a file (text, parsed document, workbook), kept for the
 * next loader that tries the same file.
 */
public class LoadCache extends HashMap<String, Object> {
}
