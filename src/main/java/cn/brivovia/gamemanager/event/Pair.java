package cn.brivovia.gamemanager.event;

/**
 * A plain two-slot holder with no equality or hashing of its own.
 */
public class Pair {

    public Object first;
    public Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
    
    public Pair(){
        
    }
}
