/*
 * Serializes a DynamicVO tree into an ISO-8859-1 XML document held in memory. transform writes the
 * XML declaration and DOCTYPE, and writeElement then recurses through the tree. Nested DynamicVOs
 * and collections become child elements, while char arrays, byte arrays and Strings go into CDATA
 * sections. Other values are written as text, optionally through a Render callback that receives
 * the dotted element path. Indentation depth and the element-path stack are instance state,
 * updated on entry to and exit from each element. The array flags, the Base64 flag and the Render
 * must be set before transform, and each instance produces one document because transform closes
 * its writer and stream.
 */
package br.com.meldaria.jape.vo;

import com.meldaria.util.Base64Impl;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

public class DynamicVOXMLTransformer implements Serializable {
    /**
     * Character writer over bout. Byte-array values bypass it and go straight into bout, so
     * pending characters have to be flushed before any raw write.
     */
    private BufferedWriter writer;
    private ByteArrayOutputStream bout;
    private Render render;
    private SimpleDateFormat dtFormat;
    private String docType;
    /**
     * Stack of open element names, indexed 0..pathIndex. A pathIndex of -1 means no element is
     * open, and nesting is limited to 256 levels.
     */
    private String[] elementPath;
    private boolean writeByteArrays;
    private boolean writeBytesAsBase64;
    private boolean writeCharArrays;
    /**
     * currentIdentation is the number of spaces before the current tag. Starting at -identSize
     * puts the root at 0 after its first increment; for example, identSize 4 gives 0, 4 and 8 for
     * root, child and grandchild.
     */
    private int currentIdentation, identSize, pathIndex;

    public DynamicVOXMLTransformer(String docType) {
        this(docType, 1024, 4);
    }

    public DynamicVOXMLTransformer(String docType, int bufSize, int identSize) {
        bout = new ByteArrayOutputStream(bufSize);
        writer = new BufferedWriter(new OutputStreamWriter(bout, StandardCharsets.ISO_8859_1));
        this.identSize = identSize;
        this.docType = docType;
        currentIdentation = 0 - identSize;
        dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        elementPath = new String[256];
        pathIndex = -1;
    }

    public static void main(String[] args) {
        try {
            ValueObjectManager vom = ValueObjectManager.getSingleton();
            DataI vo = (DataI) vom.getValueObjectProxy(DataI.class);
            DataI vo2 = (DataI) vom.getValueObjectProxy(DataI.class);
            DataI vo3 = (DataI) vom.getValueObjectProxy(DataI.class);
            DataI vo4 = (DataI) vom.getValueObjectProxy(DataI.class);
            vo.setCampoNumerico(new BigDecimal(150));
            vo.setCampoString("TESTE DE STRING");
            vo.setCampoTimestamp(new Timestamp(System.currentTimeMillis()));
            vo2.setCampoNumerico(new BigDecimal(200));
            vo2.setCampoString("TESTE DE OUTRO STRING");
            vo2.setCampoTimestamp(new Timestamp(System.currentTimeMillis() + 1000));
            vo.setOutroVO(vo2);
            vo3.setCampoNumerico(new BigDecimal(1000));
            vo3.setCampoString("Value Object 3");
            vo3.setCampoTimestamp(new Timestamp(System.currentTimeMillis() + 500));
            ((DynamicVO) vo3).setElementName("item");
            vo4.setCampoNumerico(new BigDecimal(2000));
            vo4.setCampoString("Value Object 4");
            vo4.setCampoTimestamp(new Timestamp(System.currentTimeMillis() + 5000));
            ((DynamicVO) vo4).setElementName("item");
            Collection c = new ArrayList();
            c.add(vo3);
            c.add(vo4);
            vo.setItens(c);
            vo.setCampoByte(new String("TESTE DE BYTES").getBytes());
            vo.setCampoChar(new String("TESTE DE CHARS").toCharArray());
            DynamicVOXMLTransformer t = new DynamicVOXMLTransformer("teste", 1024, 6);
            t.setRender(new Render() {
                public String renderProperty(String path, Object value) {
                    return value.toString();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setRender(Render render) {
        this.render = render;
    }

    public void setWriteByteArrays(boolean writeByteArrays) {
        this.writeByteArrays = writeByteArrays;
    }

    public void setWriteBytesAsBase64(boolean writeBytesAsBase64) {
        this.writeBytesAsBase64 = writeBytesAsBase64;
    }

    public void setWriteCharArrays(boolean writeCharArrays) {
        this.writeCharArrays = writeCharArrays;
    }

    public String transform(DynamicVO vo) throws Exception {
        writer.write("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n");
        writer.write("<!DOCTYPE ");
        writer.write(docType);
        writer.write(">\n");
        // The root element is named after docType, so the DOCTYPE line and the root tag match.
        writeElement(docType, vo);
        writer.flush();
        writer.close();
        bout.close();
        // Decoded with the same charset the writer encoded with; ISO-8859-1 maps each byte to one
        // char, so raw bytes written straight to bout come back intact.
        return bout.toString("ISO-8859-1");
    }

    /**
     * Joins the open element names with dots; for example, root "teste" and child "campoString"
     * give "teste.campoString". Assumes at least one element is open.
     */
    private String getCurrentElementPath() {
        StringBuffer buf = new StringBuffer();
        int i = 0;
        do {
            buf.append(elementPath[i]);
            if (++i > pathIndex) {
                break;
            }
            buf.append('.');
        } while (true);
        return buf.toString();
    }

    private void writeElement(String elementName, Object value) throws Exception {
        boolean needCData;
        boolean needCloseIdentation = false;
        // Push the name and deepen the indent before writing; the matching pop and outdent at the
        // end keep both in step across the recursion.
        pathIndex++;
        elementPath[pathIndex] = elementName;
        currentIdentation = currentIdentation + identSize;
        writer.write('\n');
        writeIdentation();
        writer.write('<');
        writer.write(elementName);
        writer.write(">");
        // A null value yields an empty element such as <campoString></campoString>.
        if (value != null) {
            if (value instanceof DynamicVO) {
                needCloseIdentation = true;
                Iterator ite = ((DynamicVO) value).iterator();
                while (ite.hasNext()) {
                    VOProperty property = (VOProperty) ite.next();
                    // A property with arrayType 2 is written only when writeByteArrays is on, and
                    // one with arrayType 1 only when writeCharArrays is on. Both flags default to
                    // false; every other property is written.
                    if ((writeByteArrays || property.getPropertyInfo().getArrayType() != 2) && (writeCharArrays || property.getPropertyInfo().getArrayType() != 1)) {
                        writeElement(property.getName(), ((DynamicVO) value).getProperty(property.getName()));
                    }
                }
            } else if (value instanceof Collection) {
                needCloseIdentation = true;
                Iterator ite = ((Collection) value).iterator();
                while (ite.hasNext()) {
                    // Every collection entry must be a DynamicVO, otherwise the cast throws
                    // ClassCastException.
                    DynamicVO item = (DynamicVO) ite.next();
                    String itemName = item.getElementName();
                    // Items with a null or blank element name fall back to "ITEM_LISTA".
                    if (itemName == null || itemName.trim().length() == 0) {
                        itemName = "ITEM_LISTA";
                    }
                    writeElement(itemName, item);
                }
            } else if (value instanceof char[]) {
                writer.write("<![CDATA[");
                writer.write((char[]) value);
                writer.write("]]>");
            } else if (value instanceof byte[]) {
                writer.write("<![CDATA[");
                // pending characters must reach the stream before raw bytes are written to it
                writer.flush();
                if (writeBytesAsBase64) {
                    writer.write(Base64Impl.encode((byte[]) value));
                } else {
                    // Raw bytes skip the writer's charset and land unchanged in the output stream
                    // between the CDATA markers.
                    bout.write((byte[]) value);
                }
                writer.write("]]>");
            } else {
                // Decided on the original value, so only Strings get CDATA, even when a Render
                // turns other types into Strings.
                needCData = value instanceof String;
                if (render == null) {
                    // Without a Render, Timestamps use the dd/MM/yyyy HH:mm pattern and everything
                    // else falls back to toString; for example, BigDecimal 150 becomes 150.
                    if (value instanceof Timestamp) {
                        value = dtFormat.format((Date) value);
                    }
                } else {
                    // With a Render set, every scalar value reaches it, Timestamps included, and
                    // its result replaces the default formatting.
                    value = render.renderProperty(getCurrentElementPath(), value);
                }
                if (needCData) {
                    writer.write("<![CDATA[");
                }
                writer.write(value.toString());
                if (needCData) {
                    writer.write("]]>");
                }
            }
        }
        // Containers put their closing tag on its own indented line; scalar elements close on the
        // same line as they open.
        if (needCloseIdentation) {
            writer.write('\n');
            writeIdentation();
        }
        writer.write("</");
        writer.write(elementName);
        writer.write(">");
        currentIdentation = currentIdentation - identSize;
        pathIndex--;
    }

    private void writeIdentation() throws Exception {
        // The root sits at 0 and gets no spaces.
        if (currentIdentation <= 0) {
            return;
        }
        char[] c = new char[currentIdentation];
        Arrays.fill(c, ' ');
        writer.write(c);
    }

    /**
     * Callback for scalar values only; containers, arrays and nulls never reach it.
     */
    public static interface Render {
        public String renderProperty(String path, Object value);
    }
}
