package com.miremex.engine;

import com.miremex.engine.internal.SnapshotInputStream;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Pending events ordered by time. Tree nodes form a red-black tree with one node per distinct
 * time. CalendarEvent fields are reused as links: leftChild, rightChild and treeParent for the
 * tree, and black for the color. Events that share a time hang off their tree node in a circular
 * list through left and right.
 */
class EventQueue implements Serializable {

    private static final long serialVersionUID = -7704802785729064661L ;

	/**
	 * root, first and size are rebuilt by insert in readObject, so they are not serialized.
	 * modCount and selectionMode are written as they are.
	 */
	private transient CalendarEvent root;
    private transient CalendarEvent first;
    private transient long size = 0;
    private long modCount = 0;
    Engine.EventSelectionMode selectionMode = Engine.EVENT_SELECTION_LIFO;
    private transient Engine engine;

    public EventQueue(Engine e){
        engine = e;
    }

    /** insert event into queue*/
    void insert(CalendarEvent newEvent){
        size++;
        modCount++;
        // first only moves to a strictly earlier event. If it is null it stays null, and nextTime,
        // peek or poll find the leftmost node later. An equal time leaves first on the existing
        // tree node, which heads that time's list.
        if(first != null && newEvent.time < first.time){
            //update container of first event
            first = newEvent;
        }
        CalendarEvent parentNode = root;
        if(parentNode == null){
            //init root node
            root = newEvent;
            // A new tree node has no children, a one-element list (left and right point to itself)
            // and is black.
            root.treeParent = null;
            root.leftChild = null;
            root.rightChild = null;
            root.left = root;
            root.right = newEvent;
            root.black = true;
            return;
        }
        while(true) {
            // Descend by time. A new leaf is linked to its tree parent through treeParent and handed to
            // fixInsert, which makes it red and rebalances.
            if(newEvent.time < parentNode.time){
                if (parentNode.leftChild != null) {
                    parentNode = parentNode.leftChild;
                } else {
                    parentNode.leftChild = newEvent;
                    newEvent.treeParent = parentNode;
                    newEvent.leftChild = null;
                    newEvent.rightChild = null;
                    newEvent.left = newEvent;
                    newEvent.right = newEvent;
                    newEvent.black = true;
                    fixInsert(newEvent);
                    break;
                }
            } else if(newEvent.time > parentNode.time){
                if (parentNode.rightChild != null) {
                    parentNode = parentNode.rightChild;
                } else {
                    parentNode.rightChild = newEvent;
                    newEvent.treeParent = parentNode;
                    newEvent.leftChild = null;
                    newEvent.rightChild = null;
                    newEvent.left = newEvent;
                    newEvent.right = newEvent;
                    newEvent.black = true;
                    fixInsert(newEvent);
                    break;
                }
            } else {
                //insert in list
                newEvent.treeParent = null;
                newEvent.leftChild = null;
                newEvent.rightChild = null;
                // Equal time: the event joins the tree node's list just before it, at
                // parentNode.left. So the tree node's left is always the newest arrival, and
                // walking right from the tree node gives arrival order. The tree shape is
                // unchanged, so no rebalancing is needed. List members keep treeParent, leftChild and
                // rightChild null, which remove uses to tell them apart.
                newEvent.left = parentNode.left;
                parentNode.left.right = newEvent;
                newEvent.right = parentNode;
                parentNode.left = newEvent;
                newEvent.black = true;
                break;
            }
        }
    }

    /** remove passed event */
    void remove(CalendarEvent ev){
        // Precondition: ev is in this queue. size and modCount change before any unlinking.
        size--;
        modCount++;
        //update container of first event
        if(ev == first){
            // first is always a tree node. If its list holds more events, ev.right is the next
            // oldest, and it takes over the tree slot below. Otherwise first is cleared and found
            // again lazily.
            first = ev.right != ev ? ev.right : null;
        }
        // Only list members and the root have a null treeParent. The root check keeps a lone root out of
        // this branch.
        if(ev.treeParent == null && ev != root){
            //remove event that is not in the RBT
            ev.right.left = ev.left;
            ev.left.right = ev.right;
            return;
        } else {
          //remove event from RBT
          if(ev.left == ev){
            //unique event for this time
            if(ev.leftChild != null && ev.rightChild != null){
                // Two children: ev swaps places, links and color with its in-order successor
                // instead of copying fields, because events are referenced by identity. Afterwards
                // ev has at most one child and is removed below.
                CalendarEvent successor = successor(ev);
                CalendarEvent tmp = ev.treeParent;
                ev.treeParent = successor.treeParent;
                successor.treeParent = tmp;

                if(ev.treeParent.leftChild == successor){
                    ev.treeParent.leftChild = ev;
                } else {
                    ev.treeParent.rightChild = ev;
                }

                if(successor.treeParent != null){
                    if(successor.treeParent.leftChild == ev){
                        successor.treeParent.leftChild = successor;
                    } else {
                        successor.treeParent.rightChild = successor;
                    }
                }
                successor.leftChild = ev.leftChild;
                successor.leftChild.treeParent = successor;
                ev.leftChild = null;
                tmp = ev.rightChild;
                ev.rightChild = successor.rightChild;
                successor.rightChild = tmp;
                if(ev.rightChild != null){
                    ev.rightChild.treeParent = ev;
                }
                successor.rightChild.treeParent = successor;
                boolean color = ev.black;
                ev.black = successor.black;
                successor.black = color;
                if(root == ev){
                    root = successor;
                }
            }

             // At most one child remains, and it takes ev's place under ev's tree parent.
             CalendarEvent replacement = (ev.leftChild != null) ? ev.leftChild : ev.rightChild;

             if (replacement != null) {
                          // Link replacement to ev.treeParent
                          replacement.treeParent = ev.treeParent;
                          if (ev.treeParent == null){
                              root = replacement;
                          } else {
                              if(ev == ev.treeParent.leftChild){
                                  ev.treeParent.leftChild = replacement;
                              } else {
                                  ev.treeParent.rightChild = replacement;
                              }
                          }

                          // Delete ev and fixup
                          if (ev.black)
                              fixDelete(replacement);
             } else if (ev.treeParent == null) { // return if we are the only node.
                root = null;
             } else { //  No children. Use self as phantom replacement and unlink.
                 // ev is still linked here, so fixDelete can walk up from it as a phantom leaf. It
                 // is detached only afterwards.
                 if (ev.black)
                     fixDelete(ev);

                 if (ev.treeParent != null){
                     if(ev == ev.treeParent.leftChild){
                        ev.treeParent.leftChild = null;
                     } else if(ev == ev.treeParent.rightChild){
                        ev.treeParent.rightChild = null;
                     }
                 }
             }
          } else {
              // unlink from list
              CalendarEvent rightNext = ev.right;
              // ev heads a list of equal-time events. The next oldest, ev.right, inherits ev's
              // tree parent, children and color, so the tree needs no rebalancing.
              if(ev.treeParent != null) {
                  // unlink from tree parent
                  if(ev.treeParent.leftChild == ev){
                    ev.treeParent.leftChild = rightNext;
                  } else {
                    ev.treeParent.rightChild = rightNext;
                  }
                  rightNext.treeParent = ev.treeParent;
              } else {
                  root = rightNext;
              }
              rightNext.left = ev.left;
              ev.left.right = rightNext;
              if (ev.leftChild != null) {
                // unlink from left
                ev.leftChild.treeParent = rightNext;
                rightNext.leftChild = ev.leftChild;
              }

              if (ev.rightChild != null) {
                  //unlink from right
                  ev.rightChild.treeParent = rightNext;
                  rightNext.rightChild = ev.rightChild;
              }
              rightNext.black = ev.black;
          }

        }
    }

    /** @return projected time of the next scheduled event. */
    double nextTime(){
        // first is a lazy cache: null with a non-empty tree means it must be recomputed. An empty
        // queue reports negative infinity.
        if(first == null){
            if(isEmpty()) {
                return Double.NEGATIVE_INFINITY;
            }
            first = leftmost();
        }
        return first.time;
    }

    /**
     * Returns null on an empty queue and does not remove anything.
     */
    CalendarEvent peek(){
        if(first == null && !isEmpty()){
            first = leftmost();
        }
        return first;
    }

    CalendarEvent poll(){
        if(first == null){
            if(isEmpty()){
                return null;
            }
            first = leftmost();
        }
        CalendarEvent result = first;
        // Several events share the earliest time. FIFO takes the tree node, which is the oldest.
        // LIFO takes its left neighbor, which is the newest. Any other mode picks one at random.
        if(result.left != result && selectionMode != Engine.EVENT_SELECTION_FIFO){
            if(selectionMode != Engine.EVENT_SELECTION_LIFO){
                //random selection
                int size = 1;
                CalendarEvent left = result.left;
                while (left.left != result) {
                    size++;
                    left = left.left;
                }
                int index = randomIndex(size);
                if (index <= size / 2) {
                    for (int i = 0; i < index; i++) {
                        result = result.right;
                    }
                } else {
                    for (int i = index; i <= size; i++) {
                        result = result.left;
                    }
                }
            } else {
                // LIFO: take the most recently inserted event of this time
                result = result.left;
            }
         }
        remove(result);
        return result;
    }

    boolean isEmpty(){
        return root == null;
    }

    /**
     * Only references are dropped. insert rewrites every link of an event, so stale links left in
     * cleared events do no harm if they are inserted again.
     */
    void clear(){
        root = null;
        first = null;
        size = 0;
        modCount++;
    }

    long getSize(){
        return size;
    }

    long getModCount(){
        return  modCount;
    }

    /**
     * Count events in the tree and in the lists of events sharing a time
     * @return count of events in calendar
     */
    long countNodes() {
        // Visits every tree node in time order plus its list. The result should equal size.
        long sum = 0;

        CalendarEvent ev = leftmost();
        while(ev != null) {
            sum++;
            CalendarEvent left = ev.left;
            while (left != ev) {
                sum++;
                left = left.left;
            }
            ev = successor(ev);
        }
        return sum;
    }

    /**
     * Linear scan over all events, by identity.
     */
    boolean contains(CalendarEvent check){
        CalendarEvent ev = leftmost();
        while(ev != null){
            if(ev == check){
                return true;
            }
            CalendarEvent left = ev.left;
            while (left != ev) {
                if(left == check){
                    return true;
                }
                left = left.left;
            }
            ev = successor(ev);
        }
        return false;
    }

    //Debug function: counts flagged nodes along the leftmost path
    int countBlack(CalendarEvent ev ){
        if(ev == null){
            return  0;
        }
        int black = countBlack(ev.leftChild);
        countBlack(ev.rightChild);
        if(ev.black){
            black++;
        }
        return black;
    }

    void setSelectionMode(Engine.EventSelectionMode selectionMode) {
        this.selectionMode = selectionMode;
    }

    /**
     * The tree node with the earliest time, or null if the queue is empty.
     */
    private CalendarEvent leftmost(){
        CalendarEvent l = root;
        if (l != null) {
            while (l.leftChild != null)
                l = l.leftChild;
        }
        return l;
    }

    //colors
    private static boolean isBlack(CalendarEvent ev) {
        // Returns the black flag: true for a black node and for null, since missing children count
        // as black.
        return (ev == null) ? true : ev.black;
    }

    //support for navigation
    private static CalendarEvent parentOf(CalendarEvent ev) {
        // These helpers accept null so the fix-up code can ask about relatives of missing nodes.
        return (ev == null ? null: ev.treeParent);
    }

    private static void setBlack(CalendarEvent ev, boolean black) {
        if (ev != null)
            ev.black = black;
    }

    private static CalendarEvent leftOf(CalendarEvent ev) {
        return (ev == null) ? null: ev.leftChild;
    }

    private static CalendarEvent rightOf(CalendarEvent ev) {
        return (ev == null) ? null: ev.rightChild;
    }

    /**
     * Next tree node in time order, or null after the last one. List members are never visited.
     */
    static CalendarEvent successor(CalendarEvent ev){
        CalendarEvent result;
        if (ev == null) {
            return null;
        } else if (ev.rightChild != null) {
            result = ev.rightChild;
            while (result.leftChild != null)
                result = result.leftChild;
        } else {
            result = ev.treeParent;
            while (result != null && ev == result.rightChild){
                ev = result;
                result = result.treeParent;
            }
        }
        return result;
    }

    /** Balancing operations.  */
    private void fixInsert(CalendarEvent x){
        // The new node starts red. The loop runs while its tree parent is red as well.
        x.black = false;
        while(x != null && x != root && !x.treeParent.black){
            if(parentOf(x) == leftOf(parentOf(parentOf(x)))){
                CalendarEvent y = rightOf(parentOf(parentOf(x)));
                if(!isBlack(y)){
                    setBlack(parentOf(x), true);
                    setBlack(y, true);
                    setBlack(parentOf(parentOf(x)), false);
                    x = parentOf(parentOf(x));
                } else {
                    if(x == rightOf(parentOf(x))){
                        x = parentOf(x);
                        rotateLeft(x);
                    }
                    setBlack(parentOf(x), true);
                    setBlack(parentOf(parentOf(x)), false);
                    if (parentOf(parentOf(x)) != null)
                        rotateRight(parentOf(parentOf(x)));

                }
            } else {
                CalendarEvent y = leftOf(parentOf(parentOf(x)));
                if (!isBlack(y)) {
                    setBlack(parentOf(x), true);
                    setBlack(y, true);
                    setBlack(parentOf(parentOf(x)), false);
                    x = parentOf(parentOf(x));
                } else {
                    if (x == leftOf(parentOf(x))) {
                        x = parentOf(x);
                        rotateRight(x);
                    }
                    setBlack(parentOf(x), true);
                    setBlack(parentOf(parentOf(x)), false);
                    if (parentOf(parentOf(x)) != null)
                        rotateLeft(parentOf(parentOf(x)));
                }
            }
        }
        // The root always ends black.
        root.black = true;
    }

    /**
     * x sits where a black node was removed and carries an extra black. The loop stops at the root
     * or at a red node, which is then made black.
     */
    private void fixDelete(CalendarEvent x){
        while (x != root && isBlack(x)) {
            if (x == leftOf(parentOf(x))) {
                CalendarEvent sib = rightOf(parentOf(x));

                if (!isBlack(sib)) {
                    setBlack(sib, true);
                    setBlack(parentOf(x), false);
                    rotateLeft(parentOf(x));
                    sib = rightOf(parentOf(x));
                }

                if (isBlack(leftOf(sib)) && isBlack(rightOf(sib))) {
                    setBlack(sib, false);
                    x = parentOf(x);
                } else {
                    if (isBlack(rightOf(sib))) {
                        setBlack(leftOf(sib), true);
                        setBlack(sib, false);
                        rotateRight(sib);
                        sib = rightOf(parentOf(x));
                    }
                    setBlack(sib, isBlack(parentOf(x)));
                    setBlack(parentOf(x), true);
                    setBlack( rightOf(sib), true);
                    rotateLeft(parentOf(x));
                    x = root;
                }
            } else { // symmetric
                CalendarEvent sib = leftOf(parentOf(x));

                if (!isBlack(sib)) {
                    setBlack(sib, true);
                    setBlack(parentOf(x), false);
                    rotateRight(parentOf(x));
                    sib = leftOf(parentOf(x));
                }

                if (isBlack(rightOf(sib)) && isBlack(leftOf(sib))) {
                    setBlack(sib, false);
                    x = parentOf(x);
                } else {
                    if (isBlack(leftOf(sib))) {
                        setBlack(rightOf(sib), true);
                        setBlack(sib, false);
                        rotateLeft(sib);
                        sib = leftOf(parentOf(x));
                    }
                    setBlack(sib, isBlack(parentOf(x)));
                    setBlack(parentOf(x), true);
                    setBlack(leftOf(sib), true);
                    rotateRight(parentOf(x));
                    x = root;
                }
            }
        }
        setBlack(x, true);
    }

    /**
     * p's right child (the rightChild field) moves up into p's place, and its left subtree becomes p's
     * right. p.rightChild must not be null.
     */
    private void rotateLeft(CalendarEvent p) {
        CalendarEvent right = p.rightChild;
        p.rightChild = right.leftChild;
        if (right.leftChild != null)
            right.leftChild.treeParent = p;
        right.treeParent = p.treeParent;
        if (p.treeParent == null)
            root = right;
        else if (p.treeParent.leftChild == p)
            p.treeParent.leftChild = right;
        else p.treeParent.rightChild = right;
        right.leftChild = p;
        p.treeParent = right;
    }

    /**
     * p's left child (the leftChild field) moves up into p's place, and its right subtree becomes
     * p's left. p.leftChild must not be null.
     */
    private void rotateRight(CalendarEvent p) {
        CalendarEvent left = p.leftChild;
        p.leftChild = left.rightChild;
        if (left.rightChild != null)
            left.rightChild.treeParent = p;
        left.treeParent = p.treeParent;
        if (p.treeParent == null)
            root = left;
        else if (p.treeParent.rightChild == p)
            p.treeParent.rightChild = left;
        else p.treeParent.leftChild = left;
        left.rightChild = p;
        p.treeParent = left;
    }


    /**
     * Draws from the engine's default random generator, so random selection shares that stream
     * with the model.
     */
    private int randomIndex(int max) {
        //pick one
        return  Utilities.uniform_discr(0, max, engine.getDefaultRandomGenerator());
    }

    /**
     * Events are written in time order. Each list starts at its tree node and follows right, which
     * is arrival order. A null ends the sequence.
     */
    private void writeObject(ObjectOutputStream s)
        throws IOException {
        // Write out non-transient fields
        s.defaultWriteObject();

        // Write out all events in the proper order.
        CalendarEvent current = peek();
        while (current != null) {
            CalendarEvent event = current;
            do{
                s.writeObject(event);
                event = event.right;
            } while (event != current);
            current = successor(current);
        }
        s.writeObject(null); // Indicate end of list
    }

    private void readObject(ObjectInputStream s)
            throws IOException, ClassNotFoundException {
        s.defaultReadObject();
        engine = SnapshotInputStream.getEngine(s);
        CalendarEvent stored;
        // Read in nodes until trailing null sentinel found
        while ((stored = (CalendarEvent)s.readObject()) != null) {
            // Inserting in the written order rebuilds each list in its original arrival order, so
            // FIFO and LIFO picks stay the same. Each insert also increments size and modCount, so
            // modCount ends above its saved value by the number of events.
            insert(stored);
        }
    }

}
