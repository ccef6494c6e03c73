/*
 * Compares songs by title with a Chinese-locale Collator, which puts Chinese titles in pinyin
 * order.
 */
package com.pelraren.gmsdkplugin.moduletool.bean.file;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/** Orders songs by title, Chinese titles by their pinyin. */
public class PinyinComparator implements Comparator<Mp3Info> {
    private final Collator collator = Collator.getInstance(Locale.CHINA);

    @Override
    public int compare(Mp3Info o1, Mp3Info o2) {
        // String.valueOf turns a null title into the text "null" instead of throwing.
        return collator.compare(String.valueOf(o1.getTitle()), String.valueOf(o2.getTitle()));
    }
}
