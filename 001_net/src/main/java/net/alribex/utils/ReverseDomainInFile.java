package net.alribex.utils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class ReverseDomainInFile {

    public static void reverse(String fileName, boolean addHttp) throws FileNotFoundException, IOException {
        
        BufferedReader reader = new BufferedReader(new FileReader(fileName));
                
        String line = null;

        while ((line = reader.readLine()) != null) {
            String[] split = line.split("\t");
            String domain = split[0];

            String[] parts = domain.split("\\.");

            String reverseDomain = "";
            
            for (int i = parts.length-1; i > -1; i--) {
                reverseDomain += parts[i].trim();
                if (i > 0) {
                    reverseDomain += ".";
                }
            }
            
            if (addHttp) {
                reverseDomain = "http://"+reverseDomain;
            }
            
            System.out.println(reverseDomain);
        }
        
    }
    
    public static void main(String args[]) throws FileNotFoundException, IOException {

        // Expects the file path as the first argument and always adds the prefix; with no
        // argument, args[0] throws ArrayIndexOutOfBoundsException.
        ReverseDomainInFile.reverse(args[0], true);
    }
}
