/**
 * Declares three constant integer tables as interface fields, so any implementing class can use
 * them unqualified; the code shown only defines the tables.
 */
interface KeyCodeTable
{
    /**
     * Nine entries, written in hexadecimal.
     */
    public static final int[] keyCodes = 
    { 	0x14,
        0x06,
        0x24,
        0x11,
        0x03,
        0x21,
        0x18,
        0x0A,
        0x28
     };

    /**
     * Nineteen entries: six negative codes, the character codes for digits 0 to 9, then * and #,
     * and a final 5000.
     */
    public static final int[] specialCodes = 
    {
        -6,
        -7,
        -3,
        -4,
        -1,
        -2,
        48, 49, 50, 51, 52, 53, 54, 55, 56, 57, // 0-9

        42, // *
        
        35, // #
        
        5000
    };
    
    /**
     * Thirty small non-negative codes, not in numeric order; final fixes the array reference, but
     * its elements stay writable.
     */
    public static final int[] extraCodes = 
    {
        0,
        1,
        2,
        3,
        14,
        24,
        23,
        54,
        55,
        15,
        58,
        57,
        59,
        65,
        66,
        67,
        68,
        69,
        70,
        71,
        72,
        74,
        76,
        73,
        77,
        75,
        62,
        63,
        48,
        49
    };
    
};
