/*
 * Reversibly scrambles short strings using a 64-symbol alphabet and a seeded integer sequence.
 * av_encrypt picks a random seed from 1 to 63, writes that seed's symbol as the first output byte,
 * then shifts each input byte found in the alphabet by the next sequence value modulo 64.
 * av_decrypt reads the seed back from the first byte, regenerates the same sequence and shifts the
 * other way. Bytes outside the alphabet pass through unchanged but still use up a sequence value,
 * so non-empty output is one byte longer than its input.
 */
package com.solvilio.dataman.sdk.cognamer.records;

import java.security.SecureRandom;

final class Encrypt {

    private static final int OFFSET_0 = 26;
    private static final int OFFSET_A = 38;
    private static final int OFFSET_US = 36;
    private static final int OFFSET_MINUS = 37;
    private static final int MULTIPLIER = 0xD59;
    private static final int ADDER = 0x17;
    private static final int RAND_MASK = 0xFE0;
    /**
     * Symbol table: indices 0-25 hold a-z, 26-35 hold 0-9, 36 is '_', 37 is '-', and 38-63 hold
     * A-Z; get_offset maps symbols back to these indices.
     */
    private static byte[] LUT;
    static
    {
        try
        {
            LUT = new byte[64];
            int i=0;
            for(i=0;i<=25;i++) LUT[i]=(byte)('a'+i);
            for(i=0;i<10;i++) LUT[OFFSET_0+i] = (byte)('0'+i);
            LUT[OFFSET_US] = (byte)'_';
            LUT[OFFSET_MINUS] = (byte)'-';
            for(i=0;i<26;i++) LUT[i+OFFSET_A] = (byte)('A'+i);
        }
        catch(Exception e)
        {
            LUT = null;
        }
    }

    /**
     * Generator state carried between av_random calls; a non-zero seed restarts the sequence from
     * that seed.
     */
    private static class SeedValue
    {
        public int value;
        public int seed;
    }

    private Encrypt()
    { }

    public static byte[] av_encrypt(final String str_to_encrypt)
    {
        if(str_to_encrypt == null || str_to_encrypt.length()==0)
        {
            return new byte[0];
        }
        byte[] clear = null;
        try
        {
            // If encoding fails, clear stays null and the byte overload returns an empty array.
            clear = str_to_encrypt.getBytes("UTF-8");
        }
        catch(Exception e)
        {
        }
        return av_encrypt(clear);
    }

    public static byte[] av_encrypt(final byte[] clear)
    {
        if(clear == null || clear.length==0)
        {
            return new byte[0];
        }
        final byte[] cipher = new byte[clear.length+1];
        final SeedValue sv  = new SeedValue();
        if(clear.length==0)
        {
            return null;
        }
        // nextDouble()*63 truncates to 0..62, so the seed is 1..63; e.g. 0.5 gives 31+1 = 32,
        // written out as LUT[32], which is '6'.
        sv.seed = (int)((new SecureRandom()).nextDouble() * 63.0) + 1;
        cipher[0] = LUT[sv.seed];
        // This first call only starts value from the seed; clearing seed afterwards makes each
        // later call continue from value.
        av_random(sv);
        sv.seed=0;
        for(int i=0;i<clear.length; i++)
        {
            int randomInt = av_random(sv)%64;
            int offset = get_offset(clear[i]);
            // Example: 'z' has offset 25, and with randomInt 40 it becomes LUT[(25+40)%64] =
            // LUT[1] = 'b'. For bytes outside the table, -offset is the original byte.
            if(offset >= 0) cipher[i+1] = LUT[(offset+randomInt)%64];
            else cipher[i+1] = (byte)(-offset);
        }
        return cipher;
    }


    public static String av_decrypt(final String cyphertext_str)
    {
        if(cyphertext_str == null || cyphertext_str.isEmpty())
        {
            return "";
        }
        char[] cyphertext = cyphertext_str.toCharArray();
        // Keeps only the low 8 bits of each char.
        byte[] bin_text = new byte[cyphertext.length];
        for(int i=0;i<cyphertext.length;i++)
            bin_text[i]=(byte)cyphertext[i];

        byte[] bin_cleartext = av_decrypt(bin_text);
        char[] cleartext_char_array = new char[bin_cleartext.length];
        for(int i=0;i<cleartext_char_array.length;i++)
            cleartext_char_array[i]=(char)bin_cleartext[i];

        return new String(cleartext_char_array);
    }

    public static byte[] av_decrypt(final byte[] cyphertext)
    {
        if(cyphertext == null || cyphertext.length==0)
        {
            return new byte[0];
        }
        int i;
        final int clearLength = cyphertext.length-1;
        final byte[] clear = new byte[clearLength];
        final SeedValue sv  = new SeedValue();
        // The seed is recovered from the first byte, so decryption rebuilds the same sequence that
        // encryption used.
        sv.seed = get_offset(cyphertext[0]);
        av_random(sv);
        sv.seed=0;
        for(i=1; i<cyphertext.length; i++)
        {
            int randomInt = av_random(sv)%64;
            int offset = get_offset(cyphertext[i]);
            if(offset >=0 )
            {
                // Undoes the encrypt step and wraps below zero: 'b' (1) minus 40 is -39, plus 64
                // gives 25, which is 'z'.
                offset = offset - randomInt;
                if(offset<0) offset += 64;
                clear[i-1] = LUT[offset];
            }
            else
            {
                clear[i-1] = (byte)(-offset);
            }
        }
        return clear;
    }

    private static int get_offset(byte b)
    {
        // Returns the LUT index for a table character, otherwise the negated unsigned byte value,
        // e.g. '.' gives -46.
        int c = b & 0xFF; //treat the byte as unsigned
        if( c>= 'a' && c<='z' ) return (c-'a');
        if( c>= 'A' && c<='Z' ) return (c-'A') + OFFSET_A;
        if( c>='0'&& c<='9') return (c-'0')+OFFSET_0;
        if( c=='_' ) return OFFSET_US;
        if( c=='-' ) return OFFSET_MINUS;
        return -c; //negative marks a character outside the table
    }
    /**
     * Linear congruential step in which int overflow wraps; bits 5 to 11 of the new value, shifted
     * down by 4, give an even number from 0 to 254, which callers reduce modulo 64 to an even
     * 0..62.
     */
    private static int av_random(final SeedValue sv)
    {
        if(sv.seed !=0)
        {
            sv.value = -1*sv.seed;
        }
        sv.value = sv.value * MULTIPLIER;
        sv.value = sv.value+ADDER;
        return URShift((sv.value & RAND_MASK),4);
    }

    /**
     * Reproduces >>> for negative numbers: as a shift distance, ~bits is masked to 5 bits, so for
     * bits 4 it adds 2<<27 = 2^28, cancelling the sign bits that >> fills in. av_random passes a
     * masked, non-negative value, so only the first branch runs.
     */
    private static int URShift(int number, int bits) {
        if (number >= 0)
            return number >> bits;
        else
            return (number >> bits) + (2 << ~bits);
    }
}
