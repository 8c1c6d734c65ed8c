/*
 * Serializable page of base position records: offset and page_size describe this slice,
 * total_count counts every match, and result holds the slice's items. Serializing it also requires
 * the array's element type to be Serializable.
 */
package pt.brarotor.eos.rest.api.responseobjects;

import java.io.Serializable;

import pt.brarotor.eos.data.models.EOSBasePositionInfoData;

public class EOSGeoBasePositionInfoDatasResponse implements Serializable {

    private static final long serialVersionUID = - 2531207504640764990L;

    public final int offset;
    public final int total_count;
    public final int page_size;
    public final EOSBasePositionInfoData[] result;

    public EOSGeoBasePositionInfoDatasResponse(int offset, int total_count, int page_size, EOSBasePositionInfoData[] result) {
        this.offset = offset;
        this.total_count = total_count;
        this.page_size = page_size;
        this.result = result;
    }

}
