/*
 * Immutable event payload: both strings are set once in the constructor and only read afterwards.
 */
package com.miterix.books.entity;

/**
 * EventBus传递的消息：name（名字或数量）和message（消息类型）
 */
public class EventBusEntity {
	private String name;
	private String message;

	public EventBusEntity(String name, String message) {
		this.name = name;
		this.message = message;
	}

	public String getName() {
		return name;
	}

	public String getMessage() {
		return message;
	}
}
