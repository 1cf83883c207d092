/*
 * Holds one media-store bucket as a mutable bean with an id, a display name, a cover path, a date
 * added and an ordered list of photo paths. Equality rests on id alone, so equals and hashCode
 * agree, and two folders whose ids are both null count as equal.
 */
package image;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A folder (bucket) of images in the media store.
 */
public class ImageFolder {

    private String id;
    private String name;
    private String coverPath;
    private long dateAdded;
    /**
     * The list is final, and getPhotoPaths hands out this same list, so a caller that adds to it
     * changes the folder; addPhoto appends only the path, keeping the order of the calls.
     */
    private final List<String> photoPaths = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public List<String> getPhotoPaths() {
        return photoPaths;
    }

    public void addPhoto(int id, String path, String mime) {
        photoPaths.add(path);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ImageFolder && Objects.equals(id, ((ImageFolder) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
