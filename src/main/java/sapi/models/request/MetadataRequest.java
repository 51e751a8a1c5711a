/*
 * Request body naming the ids to fetch and the fields wanted.
 */
package sapi.models.request;

public class MetadataRequest {

    String[] ids;
    String[] fields;

    public MetadataRequest(String[] ids, String[] fields) {
        this.ids = ids;
        this.fields = fields;
    }
}
