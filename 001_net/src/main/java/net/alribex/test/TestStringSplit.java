/*
 * Prints the pieces and count from splitting a lone semicolon; Java drops trailing empty strings,
 * leaving zero.
 */
package net.alribex.test;

import net.alribex.utils.Utils;

public class TestStringSplit {

    
    
    public TestStringSplit() {
        
    }
    
    public static void main(String[] args) {
        String a=";";
        
        String[] split = a.split(";");
        net.alribex.utils.Utils.outArray(split);
        System.out.println(split.length);
    }
}
