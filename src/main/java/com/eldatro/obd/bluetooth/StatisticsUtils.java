package com.eldatro.obd.bluetooth;

import com.garrivik.bean.HistoryData;
import com.eldatro.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class StatisticsUtils {
	
	public int progress = 0;
	
	public class Year{
		public String name ;
		public Statistics s;
		public class Month{
			public String name ;
			public Statistics s;
			public class Day{
				public String name ;
				public Statistics s;
				public Day(String name){
					this.name = name;
					s = new Statistics();
				}
			}
			public Month(String name){
				this.name = name;
				s = new Statistics();
				days = new ArrayList<Day>();
			}
			List<Day> days ;
			private Day getDay(String name){
				for(Day day:days){
					if(name.equals(day.name)){
						return day;
					}
				}
				Day day = new Day(name);
				days.add(day);
				return day;
			}
		}
		public Year(String name){
			this.name = name;
			s = new Statistics();
			months = new ArrayList<Month>();
		}
		List<Month> months ;
		private Month getMonth(String name){
			for(Month month:months){
				if(name.equals(month.name)){
					return month;
				}
			}
			Month month = new Month(name);
			months.add(month);
			return month;
		}
	}
	
	List<Year> years ;
	private Year getYear(String name){
		for(Year year:years){
			if(name.equals(year.name)){
				return year;
			}
		}
		Year year = new Year(name);
		years.add(year);
		return year;
	}
	
	public Statistics s ;
	public Statistics getStatistics(){
		return s;
	}
	
	public Statistics getStatistics(String year){
		return getYear(year).s;
	}
	
	public Statistics getStatistics(String year,String month){
		return getYear(year).getMonth(month).s;
	}
	
	public Statistics getStatistics(String year,String month,String day){
		return getYear(year).getMonth(month).getDay(day).s;
	}
	
	public StatisticsUtils(){
		years = new ArrayList<Year>();
		s = new Statistics();
		lastData = new HistoryData();
	}

	
	HistoryData lastData;
    
	public void doStatistics(List<HistoryData> dataList,float[] fix) {
		progress = 0;
		if(dataList.size()>0){
			for(int i=0;i<dataList.size();i++){
				HistoryData data = dataList.get(i);
				Year year = getYear(TimeUtils.getYear(data.getMobileTime()));
				Year.Month month = year.getMonth(TimeUtils.getMonth(data.getMobileTime()));
				Year.Month.Day day = month.getDay(TimeUtils.getDay(data.getMobileTime()));
				long time = data.getTripTime()+data.getIdleTime()+data.getStopTime();
				float fuel = data.getFuel()*fix[data.getCalculateType()];
				day.s.doAdd(data.getDistance(), fuel, time, data.getTripTime());
				month.s.doAdd(data.getDistance(), fuel, time, data.getTripTime());
				year.s.doAdd(data.getDistance(), fuel, time, data.getTripTime());
				s.doAdd(data.getDistance(), fuel, time, data.getTripTime());
				lastData = data;
				
				progress = i*100/dataList.size();
			}
			progress = 100;
		}
	}
	

}
