package net.alribex.extraction.util;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Some URL utility functions
 */
public class URLUtil {

    /**
     * Transform a url to an absolute url.
     *
     * @param resourceURL the url of the page which contains the
     *        url to resolve.
     * @param imgURL image url, relative or absolute.
     * @return the absolute url to use, or {@code null} in case of problem,
     *         e.g. if {@code resourceURL} is incorrect
     */
    public static URL getAbsoluteURL(String resourceURL, String imgURL){
        try {
            // An absolute imgURL is used as given and resourceURL is not parsed at all.
            if (isAbsolute(imgURL)) {
                return new URL(imgURL); // Absolute URL
            } else {
                URL base = new URL(resourceURL);
                // Normalizing the base first removes "." and ".." segments before imgURL is
                // resolved against it.
                return base.toURI().normalize().resolve(imgURL).toURL(); // Relative URL
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * A URL is absolute when resolving it against two unrelated bases, an http one and a file one,
     * gives the same result, since neither base took part.
     */
    public static boolean isAbsolute(String url) throws MalformedURLException{
        URL baseHTTP = new URL("http://example.com");
        URL baseFILE = new URL("file:///");
        URL frelative = new URL(baseFILE, url);
        URL hrelative = new URL(baseHTTP, url);
        return frelative.equals(hrelative);
    }
}
