/*
 * Satisfies the BaseService contract for User; as written, find and getData return null, getCount
 * returns 0, and the write methods change nothing.
 */
package com.lanvero.ereader.db.service;

import com.lanvero.ereader.model.User;

import java.util.List;

/**
 * 用户信息表Service
 *
 */
public class UserService implements BaseService<User> {

	@Override
	public void delete(Integer id) {

	}

	@Override
	public User find(Integer id) {
		return null;
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public List<User> getData(long startIndex, long maxCount, String order) {
		return null;
	}

	@Override
	public void save(User obj) {

	}

	@Override
	public void update(User obj) {

	}

}
