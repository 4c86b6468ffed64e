package kd.bos.entity.datamodel;

import java.util.ArrayList;

/**
 * Stand-in for the host platform: the rows picked in a list form, handed back by closedCallBack.
 */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    private static final long serialVersionUID = 1L;
}
