// Stand-in for the host platform (kd.bos), which cannot be had here: a property of an entity.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
