// Stand-in for the platform class kd.bos.dataentity.entity.DataEntityBase: base of data entities, gives the primary key.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
