/*
 * Serializable tree node that carries a description, an optional path, and a user object. Children
 * are created lazily, and sort orders a whole subtree recursively.
 */
package br.com.meldaria.jape.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class EntityTreeNode implements Serializable {

    /**
     * Stays null until the first child is added, so getChildren can return null. It is always an
     * ArrayList, which is what lets sortNode cast it to List.
     */
    private Collection childs;
    private EntityTreeNode parent;
    private Object userObject;
    private String description;
    private String path;

    public EntityTreeNode(final String description) {
        this.description = description;
    }

    /**
     * Sets the child's parent to this node. If the child was added to another node earlier, its
     * parent link moves here, but the old node keeps it in its list.
     */
    public void addChild(final EntityTreeNode node) {
        if (childs == null) {
            childs = new ArrayList();
        }

        childs.add(node);
        node.parent = this;
    }

    /**
     * Adds the child without setting its parent. The child's getParent still returns whatever it
     * held before.
     */
    public void addUnlinkChild(final EntityTreeNode node) {
        if (childs == null) {
            childs = new ArrayList();
        }
        childs.add(node);
    }

    public Collection getChildren() {
        return childs;
    }

    public String getDescription() {
        return description;
    }

    public EntityTreeNode getParent() {
        return parent;
    }

    public String getPath() {
        return path;
    }

    public Object getUserObject() {
        return userObject;
    }

    public boolean isLeaf() {
        return childs == null || childs.isEmpty();
    }

    public void setPath(final String path) {
        this.path = path;
    }

    public void setUserObject(final Object userObject) {
        this.userObject = userObject;
    }

    /**
     * Must be called on a node that has at least one child. Otherwise childs is null and
     * Collections.sort throws.
     */
    public void sort() {
        sortNode(this);
    }

    private void sortNode(final EntityTreeNode node) {
        final List children = (List) node.childs;

        Collections.sort(children, new Comparator() {
            @Override
            public int compare(final Object o1, final Object o2) {
                final EntityTreeNode n1 = (EntityTreeNode) o1;
                final EntityTreeNode n2 = (EntityTreeNode) o2;

                // Leaves come before branches, and each group is ordered by description, ignoring
                // case. Children "b" (leaf), "A" (branch) and "a" (leaf) end up as a, b, A.
                if (n1.isLeaf()) {
                    if (n2.isLeaf()) {
                        return n1.description.compareToIgnoreCase(n2.description);
                    } else {
                        return -1;
                    }
                } else {
                    if (n2.isLeaf()) {
                        return 1;
                    } else {
                        return n1.description.compareToIgnoreCase(n2.description);
                    }
                }
            }
        });

        final Iterator ite = children.iterator();

        while (ite.hasNext()) {
            final EntityTreeNode thisChild = (EntityTreeNode) ite.next();
            // The recursion goes only into non-leaf children, because a leaf's null list could not
            // be sorted.
            if (!thisChild.isLeaf()) {
                sortNode(thisChild);
            }
        }
    }
}
