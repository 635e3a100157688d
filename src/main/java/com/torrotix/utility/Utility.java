/*
 * A lazily made single instance copies values by reflection over the runtime class's public
 * fields, inherited ones included, skipping static ones. addPropertyToIntent puts each
 * Serializable value under the field's name, and readPropertyFromIntent sets each non-final field
 * whose extra holds an instance of the field's type, so the extras match only when the same class
 * is used on both sides.
 */
package com.torrotix.utility;

import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Copies an object's public fields into intent extras named after the fields, and back.
 */
public class Utility {
	private static Utility uniqueInstance = null;

	public static Utility getInstance() {
		if (uniqueInstance == null) {
			uniqueInstance = new Utility();
		}
		return uniqueInstance;
	}

	private Utility() {
	}

	public void addPropertyToIntent(Object obj, Intent intent) {
		for (Field field : obj.getClass().getFields()) {
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			try {
				Object value = field.get(obj);
				// A null value fails instanceof, so it puts no extra.
				if (value instanceof Serializable) {
					intent.putExtra(field.getName(), (Serializable) value);
				}
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fields without an extra of their name keep their value.
	 */
	public void readPropertyFromIntent(Object obj, Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras == null) {
			return;
		}
		for (Field field : obj.getClass().getFields()) {
			if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
				continue;
			}
			Object value = extras.get(field.getName());
			// For a primitive field, getType() is the primitive class, whose isInstance is false
			// for every boxed value, so such a field keeps its value.
			if (value != null && field.getType().isInstance(value)) {
				try {
					field.set(obj, value);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
