/*
 * Holds a fixed number of JEXL engines and hands them out in round-robin order. setPoolSize must
 * run before init, because init sizes the array from poolSize; Spring enforces this through
 * @Required and @PostConstruct. get is synchronized, so concurrent callers advance the shared
 * index one step at a time.
 */
package de.symetix.mappecc.resource;

import de.symetix.mappecc.jexl.CommonFunctionsBean;

import java.util.Collections;

import javax.annotation.PostConstruct;

import org.apache.commons.jexl2.JexlEngine;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.util.Assert;

public class JexlEnginePool {
	private final Log log = new CatchWarnOrErrorOrFatalLog(LogFactory.getLog(JexlEnginePool.class));

	private JexlEngine[] pool;
	private int currentJexlEngineIndex;
	private int poolSize;

	public synchronized JexlEngine get() {
		// The index is advanced before it is read. With poolSize 3 and index 0 after init,
		// successive calls return engines 1, 2, 0, 1 and so on.
		currentJexlEngineIndex = (currentJexlEngineIndex + 1) % poolSize;
		return pool[currentJexlEngineIndex];
	}
	
	@PostConstruct
	public void init() {
		pool = new JexlEngine[poolSize];
		currentJexlEngineIndex = 0;
		for (int i = 0; i < pool.length; i++) {
			// Each engine gets its own CommonFunctionsBean, registered under the null key of its
			// function map, and logs through the wrapped log.
			pool[i] = new JexlEngine(
					null,
					null,
					Collections.singletonMap((String) null, (Object) new CommonFunctionsBean()),
					this.log);
		}
	}
	
	@Required
	public void setPoolSize(int poolSize) {
		Assert.isTrue(poolSize > 0, "Pool size must be greater than 0.");
		this.poolSize = poolSize;
	}
	
}
