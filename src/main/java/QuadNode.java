/**
 * Grid node with coordinates, three score fields, a next link and four neighbour slots that start
 * empty.
 */
public final class QuadNode { 
    public byte x;
    public byte y;
    public int total;
    public int estimate;
    public int cost;
    public QuadNode next;        
    public QuadNode[] neighbours;

    public QuadNode() {
        this.neighbours = new QuadNode[4];
        for (int i = 0; i < 4; i++) this.neighbours[i] = null;
    }
}
