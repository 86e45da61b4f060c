package com.lanvero.ereader.model;

/**
 * One row of the BOOKTABLET table (a shelf category), columns in table order.
 */
public class Booktablet {

	private int id;
	private String name;
	private String description;
	private String time;
	private int serial;

	public Booktablet(int id, String name, String description, String time,
			int serial) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.time = time;
		this.serial = serial;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getTime() {
		return time;
	}

	public int getSerial() {
		return serial;
	}
}
