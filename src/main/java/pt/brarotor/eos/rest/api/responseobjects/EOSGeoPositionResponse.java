/*
 * Serializable page of position records: offset and page_size describe this slice, total_count
 * counts every match, and result holds its items. Serializing it also requires the element type to
 * be Serializable.
 */
package pt.brarotor.eos.rest.api.responseobjects;

import java.io.Serializable;

import pt.brarotor.eos.data.models.EOSPositionInfoData;

public class EOSGeoPositionResponse implements Serializable {

    private static final long serialVersionUID = - 2531207504640764990L;

    public final int offset;
    public final int total_count;
    public final int page_size;
    public final EOSPositionInfoData[] result;

    public EOSGeoPositionResponse(int offset, int total_count, int page_size, EOSPositionInfoData[] result) {
        this.offset = offset;
        this.total_count = total_count;
        this.page_size = page_size;
        this.result = result;
    }
}
