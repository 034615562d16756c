package com.nordedex.geneious.publicapi.utilities;

/**
 * Stand-in for the host application's class of the same name, which no registry serves. Holds
 * only the member this library calls.
 */
public class CharSequenceUtilities {

    /**
     * @return how many times c occurs in sequence
     */
    public static int count(char c, CharSequence sequence) {
        int count = 0;
        for(int i = 0; i < sequence.length(); i++) {
            if(sequence.charAt(i) == c) {
                count++;
            }
        }
        return count;
    }
}
