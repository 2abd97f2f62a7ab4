/*
 * Groups the string constants for message headers, worker types and task names by worker family.
 * The families are puppet and sop, and sop has live detail, live overview and live categories
 * sub-workers.
 */
package ru.brivaren.melbet.scraper.output.processor.messaging;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class Constants {
	
	@UtilityClass
	public static final class Puppet{
		/**
		 * Puppet header keys have their own prefix so they do not clash with the sop.* keys below.
		 */
		public static final String HEADER_ID = "puppet.id";  
		public static final String HEADER_START = "puppet.start";  
		public static final String HEADER_END = "puppet.end";  
		
		public static final String WORKER_TYPE = "puppet";
		
		public static final String TASK_LIVE_DETAIL = "live_detail";
		public static final String TASK_LIVE_OVERVIEW = "live_overview";
		public static final String TASK_LIVE_CATEGORIES = "live_categories";
	}



	@UtilityClass
	public static final class Sop{
		public static final String HEADER_ID = "sop.id";  
		public static final String HEADER_START = "sop.start";  
		public static final String HEADER_END = "sop.end";  
		
		@UtilityClass
		public static final class LiveDetail{
			public static final String WORKER_TYPE = "sop.live_detail";
			
			public static final String TASK_STATE = "state";
			public static final String TASK_SCORE = "score";
			public static final String TASK_ODDS = "odds";
		}
		
		@UtilityClass
		public static final class LiveOverview{
			public static final String WORKER_TYPE = "sop.live_overview";
			
			/**
			 * This is the same task name as in LiveCategories, so only WORKER_TYPE tells the two
			 * apart.
			 */
			public static final String TASK_PARSING = "parsing";
		}
		
		@UtilityClass
		public static final class LiveCategories{
			public static final String WORKER_TYPE = "sop.live_categories";
			
			public static final String TASK_PARSING = "parsing";
		}

	}
}
