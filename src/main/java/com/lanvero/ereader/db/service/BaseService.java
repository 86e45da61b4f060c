/*
 * Generic persistence contract for one entity type: insert, update, delete and lookup by integer
 * id, a row count, and an ordered list.
 */
package com.lanvero.ereader.db.service;

import java.util.List;

/**
 * @ClassName: BaseService 
 * @Description: 业务基类
 */
public interface BaseService<T> {

	public abstract void update(T obj);

	public abstract void save(T obj);

	public abstract void delete(Integer id);

	public abstract T find(Integer id);

	public abstract int getCount();

	public abstract List<T> getData(long pageIndex, long pageSize, String order);

}
