/*
 * Stand-in for the device platform's keyboard definitions, which no registry serves: the keyboard
 * type codes are 2 to 9.
 */
package com.belnozo.definitions;

public class Keyboard {

    public static boolean isTypeValid(int type) {
        return type >= 2 && type <= 9;
    }
}
