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
        // Returns -1 when obj1 is shorter and 0 otherwise, never 1, so longer strings compare as
        // equal rather than greater.
        return obj1.length() < obj2.length() ? -1 : 0;
    }

}
