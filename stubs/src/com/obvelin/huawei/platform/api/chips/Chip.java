// Stand-in for the maker's platform: a chip; its name is the folder of its training files.
package com.obvelin.huawei.platform.api.chips;

public class Chip {

	private final String name;

	public Chip(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
