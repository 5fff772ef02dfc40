package cn.brivovia.gamemanager.page;

import java.util.Comparator;

class LengthComparator implements Comparator {

    final SearchHistoryAdapter owner;

    LengthComparator(SearchHistoryAdapter searchHistoryAdapter) {
        owner = searchHistoryAdapter;
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        return compareLength((String) obj1, (String) obj2);
    }

    public int compareLength(String obj1, String obj2) {
        // Returns -1 when obj1 is shorter, 1 when it is longer and 0 when the lengths are equal.
        return Integer.compare(obj1.length(), obj2.length());
    }

}
