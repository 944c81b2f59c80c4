/*
 * ValueObjectData that also records, for each slot, whether set has been called on it.
 * writeExternal writes the flags after the inherited data, and readExternal reads them back in the
 * same order. clone copies both arrays.
 */
package br.com.meldaria.jape.vo;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class TransferObjectData extends ValueObjectData {
    private boolean[] isSetted;

    /**
     * Leaves isSetted null, so isSetted and set work only after readExternal allocates the flags.
     */
    public TransferObjectData() {
    }

    public TransferObjectData(int size) {
        super(size);
        isSetted = new boolean[size];
    }

    /**
     * Starts false for every slot and turns true on the first set, even when the value set is
     * null.
     */
    public boolean isSetted(int index) {
        return isSetted[index];
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        int size = getSize();
        isSetted = new boolean[size];
        for (int i = 0; i < size; ++i) {
            isSetted[i] = in.readBoolean();
        }
    }

    public void set(int index, Object value) {
        super.set(index, value);
        isSetted[index] = true;
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);
        int size = getSize();
        for (int i = 0; i < size; ++i) {
            out.writeBoolean(isSetted[i]);
        }
    }

    protected Object clone() throws CloneNotSupportedException {
        TransferObjectData o = new TransferObjectData(size);
        System.arraycopy(data, 0, o.data, 0, size);
        System.arraycopy(isSetted, 0, o.isSetted, 0, size);
        return o;
    }
}
