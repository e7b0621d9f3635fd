package kd.isc.iscx.platform.core.res.meta;

/**
 * A resource of the platform: its id, number and name.
 */
public class Resource {

    private final long id;

    private final String number;

    private final String name;

    public Resource(long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
