/*
 * Stand-in for the device platform's reader definitions, which no registry serves: gives the
 * display name of each reader code that FactoryDataManager.ReaderType knows, and one name for any
 * other code.
 */
package com.belnozo.definitions;

public class Reader {

    public static String toString(int code) {
        switch (code) {
            case 7: return "Halogen";
            case 8: return "Tungsten";
            case 15: return "Neon";
            case 18: return "Halogen DL";
            default: return "Unknown";
        }
    }
}
