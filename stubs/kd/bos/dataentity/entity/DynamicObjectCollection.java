/*
 * Stand-in for the host platform: the rows of an entry.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

/**
 * Entry rows of a data entity.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;
}
