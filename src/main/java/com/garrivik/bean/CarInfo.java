package com.garrivik.bean;

/**
 * 车型资料：品牌、车型、排量对应的标准百公里油耗和油箱容量（如 "8.5L"、"55L"），缓存在 table_car_info
 */
public class CarInfo {
	private int _id;
	private String brand;
	private String model;
	private String displacement;
	private String avg_fuel;
	private String fuel_tank_capacity;

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public String getBrand() {
		return brand;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getDisplacement() {
		return displacement;
	}

	public void setDisplacement(String displacement) {
		this.displacement = displacement;
	}

	public String getAvg_fuel() {
		return avg_fuel;
	}

	public void setAvg_fuel(String avg_fuel) {
		this.avg_fuel = avg_fuel;
	}

	public String getFuel_tank_capacity() {
		return fuel_tank_capacity;
	}

	public void setFuel_tank_capacity(String fuel_tank_capacity) {
		this.fuel_tank_capacity = fuel_tank_capacity;
	}

	@Override
	public String toString() {
		return "CarInfo [brand=" + brand + ", model=" + model + ", displacement=" + displacement
				+ ", avg_fuel=" + avg_fuel + ", fuel_tank_capacity=" + fuel_tank_capacity + "]";
	}
}
