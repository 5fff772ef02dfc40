/*
 * Mutable holder of two public values; both stay null after the no-argument constructor.
 */
package cn.brivovia.gamemanager.event;

public class Pair<A, B> {

    public A first;
    public B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }
    
    public Pair(){
        
    }
}
