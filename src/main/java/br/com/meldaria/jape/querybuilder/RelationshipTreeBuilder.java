/*
 * Turns each fromItem child of an element into a flat list of nodes holding id, table and alias.
 * Each node also gets a parent alias and field pairs taken from its first join's ON expression.
 * findChildren and findNode search that list, so a caller walks the tree from the roots (nodes
 * with no parent) down through matching parent aliases. Nodes never hold references to each other;
 * alias strings are the only links.
 */
package br.com.meldaria.jape.querybuilder;

import com.meldaria.util.XMLUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jdom.Element;

public class RelationshipTreeBuilder {
    private Collection tree;

    /**
     * Nodes are stored in document order of the fromItem elements.
     */
    public RelationshipTreeBuilder(Element objects) {
        tree = new ArrayList();
        Collection dbObjects = objects.getChildren("fromItem");
        Iterator iterator = dbObjects.iterator();
        while (iterator.hasNext()) {
            Element object = (Element) iterator.next();
            EntityNode node = buildEntityNode(object);
            tree.add(node);
        }
    }

    /**
     * Passing null returns the root nodes; otherwise the result holds the nodes whose parent
     * equals the alias exactly, case included.
     */
    public Collection findChildren(String parentAlias) {
        Collection children = new ArrayList();
        Iterator iterator = tree.iterator();
        while (iterator.hasNext()) {
            EntityNode entityNode = (EntityNode) iterator.next();
            // quando alias for null, estará procurando resultado raiz,
            // portanto o que nao tiver parent
            if (parentAlias == null) {
                if (entityNode.getParent() == null) {
                    children.add(entityNode);
                }
            } else {
                String parent = entityNode.getParent();
                if (parent != null && parent.equals(parentAlias)) {
                    children.add(entityNode);
                }
            }
        }
        return children;
    }

    /**
     * The whole list is scanned and the last match wins, so of two nodes sharing an alias the
     * later one is returned. Returns null when nothing matches.
     */
    public EntityNode findNode(String alias) {
        EntityNode findedNode = null;
        if (tree != null && tree.size() > 0) {
            Iterator iterator = tree.iterator();
            while (iterator.hasNext()) {
                EntityNode node = (EntityNode) iterator.next();
                if (alias.equals(node.getAlias())) {
                    findedNode = node;
                }
            }
        }
        return findedNode;
    }

    private EntityNode buildEntityNode(Element dbObject) {
        EntityNode node = new EntityNode();
        String id = XMLUtils.getAttributeAsString(dbObject, "id");
        String table = XMLUtils.getContentAsString(dbObject.getChild("name"));
        String alias = XMLUtils.getContentAsString(dbObject.getChild("alias"));
        node.setId(id);
        node.setTable(table);
        node.setAlias(alias);

        // Every fromItem needs a joins child, because its children are read right away.
        Element joinsElement = dbObject.getChild("joins");

        Collection joins = joinsElement.getChildren();
        if (joins != null && !joins.isEmpty()) {
            Iterator ite = joins.iterator();
            // Only the first join of the item is read.
            Element join = (Element) ite.next();
            String onExp = XMLUtils.getAttributeAsString(join, "on");

            // divide a expressao do join em comparacoes "alias.campo = alias.campo"
            String[] splitOnExp = onExp.split("(?i)\\s(AND|OR)\\s");
            Collection relationship = new ArrayList();
            for (int i = 0; i < splitOnExp.length; i++) {
                String exp = (String) splitOnExp[i];
                // Only plain alias.field = alias.field comparisons, with at most one space around
                // the equals sign, become field pairs. Comparisons with literals, like "A.z = 1",
                // are skipped.
                if (exp.matches("(?i)^\\w+\\.\\w+\\s?=\\s?\\w+\\.\\w+")) {
                    String[] splitExpParts = exp.split("(?i)\\s?=\\s?");
                    FieldTuple fieldTuple = new FieldTuple();
                    for (int j = 0; j < splitExpParts.length; j++) {
                        String expPart = splitExpParts[j];
                        // The side carrying this node's alias, matched without regard to case, is
                        // the dest field, and the other side supplies orig and the parent. For
                        // node A, "A.x = B.y" gives dest x, orig y and parent B.
                        if (expPart.matches("(?i)" + alias + "\\.\\w+")) {
                            fieldTuple.setDest(expPart.substring(expPart.indexOf(".") + 1));
                        } else {
                            fieldTuple.setOrig(expPart.substring(expPart.indexOf(".") + 1));
                            // When comparisons name different aliases, the parent is the alias of
                            // the last comparison read.
                            node.setParent(expPart.substring(0, expPart.indexOf(".")));
                        }
                    }
                    relationship.add(fieldTuple);
                }
            }
            // Left null when the joins element has no children.
            node.setRelationship(relationship);
        }
        return node;
    }

    /**
     * Inner class, so each node belongs to an enclosing builder instance.
     */
    public class EntityNode {
    	private Collection relationship;
    	private String alias;
    	private String id;
    	private String parent;
    	private String table;



    	public String getAlias() {
			return alias;
		}

		public String getId() {
			return id;
		}

		public String getParent() {
			return parent;
		}

		public Collection getRelationship() {
			return relationship;
		}

		public String getTable() {
			return table;
		}


		public void setAlias(String alias) {
			this.alias = alias;
		}

		public void setId(String id) {
			this.id = id;
		}

		public void setParent(String parent) {
			this.parent = parent;
		}

		public void setRelationship(Collection relationship) {
			this.relationship = relationship;
		}

		public void setTable(String table) {
			this.table = table;
		}

	}

    /**
     * One field pair of a join: orig is the field on the parent side, dest the field on this
     * node's side.
     */
    public class FieldTuple {
    	private String dest;
    	private String orig;

    	public String getDest() {
			return dest;
		}

		public String getOrig() {
			return orig;
		}

		public void setDest(String dest) {
			this.dest = dest;
		}

		public void setOrig(String orig) {
			this.orig = orig;
		}

    }
}
