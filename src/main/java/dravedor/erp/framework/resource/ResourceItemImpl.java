/*
 * Holds one resource's relative path, size and modification time as given when it is built, and
 * derives a display name from the path's last segment.
 */
package dravedor.erp.framework.resource;

class ResourceItemImpl implements ResourceItem {
	
	private String path;
	private long modifiedTime;
	private long fileSize;

	public ResourceItemImpl(String path, long size, long lastModified) {
		this.path = path;
		this.modifiedTime = lastModified;
		this.fileSize = size;
	}
	
	@Override
	public String getName() {
		// The trimmed path is used only for the name: "img/a.png" gives "a.png", a path without
		// "/" is returned whole, and a trailing "/" gives an empty name.
		String name = this.path.trim();
		if(name.indexOf("/") != -1) {
			name = name.substring(name.lastIndexOf("/") + 1);
		}
		return name;
	}

	@Override
	public String getPath() {
		return this.path;
	}

	@Override
	public long lastModified() {
		return this.modifiedTime;
	}

	@Override
	public long size() {
		return this.fileSize;
	}

}
