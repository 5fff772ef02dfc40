package cn.brivovia.gamemanager.event;

/**
 * A plain three-slot holder, like Pair, for messages that carry three values.
 */
public class EventTriple {

    public Object first;
    public Object second;
    public Object third;

    /**
     * The slots are untyped; readers cast each one to what the message type puts there.
     */
    public EventTriple(Object first, Object second, Object third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
