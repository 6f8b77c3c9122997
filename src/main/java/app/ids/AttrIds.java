/*
 * Holds one public array of 32 int constants that run consecutively from 0x7f04013b to 0x7f04015a
 * with no gaps, available to other classes as a static field.
 */
package app.ids;

/**
 * Only static data, so there is nothing to construct.
 */
public final class AttrIds {
    // Attribute resource ids.
    public static final int[] ids = {
         0x7f04013b
        ,0x7f04013c
        ,0x7f04013d
        ,0x7f04013e
        ,0x7f04013f
        ,0x7f040140
        ,0x7f040141
        ,0x7f040142
        ,0x7f040143
        ,0x7f040144
        ,0x7f040145
        ,0x7f040146
        ,0x7f040147
        ,0x7f040148
        ,0x7f040149
        ,0x7f04014a
        ,0x7f04014b
        ,0x7f04014c
        ,0x7f04014d
        ,0x7f04014e
        ,0x7f04014f
        ,0x7f040150
        ,0x7f040151
        ,0x7f040152
        ,0x7f040153
        ,0x7f040154
        ,0x7f040155
        ,0x7f040156
        ,0x7f040157
        ,0x7f040158
        ,0x7f040159
        ,0x7f04015a
    };
}
