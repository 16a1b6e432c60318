package net.alribex.utils;

import java.net.MalformedURLException;
import java.net.URL;

public class URLUtils {
    
    public static String getDomain(String url) throws MalformedURLException {
        URL aURL = new URL(url);
        return aURL.getAuthority();
    }
    
}
