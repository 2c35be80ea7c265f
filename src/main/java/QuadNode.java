/**
 * Each node has four child slots, all null when created.
 */
public final class QuadNode { 
    public byte depth;
    public byte kind;
    public int originX;
    public int originY;
    public int size;
    public QuadNode parent;        
    public QuadNode[] children;

    public QuadNode() {
        this.children = new QuadNode[4];
        for (int i = 0; i < 4; i++) this.children[i] = null;
    }
}
