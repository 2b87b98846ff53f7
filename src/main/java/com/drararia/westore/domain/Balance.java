/*
 * Plain holder for one balance-history entry: an int id and the string fields name, date,
 * meberAdvance and importMoney. It has no logic beyond its getters and setters, so every value
 * comes back exactly as it was set and nothing is parsed.
 */
package com.drararia.westore.domain;

/**
 * One entry of the account's balance history.
 */
public class Balance {

	private int id;
	private String name;
	private String date;
	private String meberAdvance;
	private String importMoney;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getMeberAdvance() {
		return meberAdvance;
	}

	public void setMeberAdvance(String meberAdvance) {
		this.meberAdvance = meberAdvance;
	}

	public String getImportMoney() {
		return importMoney;
	}

	public void setImportMoney(String importMoney) {
		this.importMoney = importMoney;
	}
}
