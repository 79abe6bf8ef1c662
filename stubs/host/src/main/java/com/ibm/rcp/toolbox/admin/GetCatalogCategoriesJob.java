/* Host stand-in (see README, stubs/): the job a provider gives the preference page to list its categories. */
package com.ibm.rcp.toolbox.admin;

import java.util.List;

import org.eclipse.core.runtime.jobs.Job;

public abstract class GetCatalogCategoriesJob extends Job {

	public GetCatalogCategoriesJob(String name) {
		super(name);
	}

	/** The category names found by the last run. */
	public abstract List getCategories();

	/** Whether the page runs an update itself after the categories were stored. */
	public abstract boolean shouldRunUpdate();
}
