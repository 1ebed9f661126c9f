package com.common.gmacs.utils;

import com.common.gmacs.parse.contact.Contact;

import java.util.Comparator;

/**
 * Orders contacts by their first letter, with "#" after A to Z, then by their spelling, ignoring
 * case.
 */
public class PinyinComparator implements Comparator<Contact> {

    @Override
    public int compare(Contact lhs, Contact rhs) {
        String lhsLetter = lhs.getFirstLetter();
        String rhsLetter = rhs.getFirstLetter();
        // Same letter: falls through to comparing the spellings. Both letters must be non-null.
        if (!lhsLetter.equals(rhsLetter)) {
            // "#" sorts after every letter, so "A" < "Z" < "#".
            if ("#".equals(lhsLetter)) {
                return 1;
            }
            if ("#".equals(rhsLetter)) {
                return -1;
            }
            // Letters are compared case-sensitively; only the spellings ignore case.
            return lhsLetter.compareTo(rhsLetter);
        }
        return lhs.getSpellToCompare().compareToIgnoreCase(rhs.getSpellToCompare());
    }
}
