/*
 * Holds one entity row as an Object array, plus a dirty-flag array whose width is fixed at
 * construction; data starts null, clear resets every flag and drops the data, and both getters
 * return the internal arrays.
 */
package br.com.meldaria.jape.dao;

import java.io.Serializable;
import java.util.Arrays;

public class EntityDataFrame
  implements Serializable
{
  private Object[] data;
  private boolean[] dirty;
  
  public EntityDataFrame(int frameWidth)
  {
    this.dirty = new boolean[frameWidth];
  }
  
  public void clear()
  {
    makeClean();
    this.data = null;
  }
  
  public Object[] getData()
  {
    return this.data;
  }
  
  public boolean[] getDirty()
  {
    return this.dirty;
  }
  
  public void makeClean()
  {
    Arrays.fill(this.dirty, false);
  }
  
  public void setData(Object[] data)
  {
    this.data = data;
  }
}
