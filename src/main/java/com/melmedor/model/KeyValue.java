/*
 * Holds a key/value string pair for display rows. The static factories return a list of one to
 * four pairs in argument order, keeping null or empty values. KVListBuilder instead skips pairs
 * whose string parts are null or empty.
 */
package com.melmedor.model;

import java.util.ArrayList;
import java.util.List;

//用作界面中部分条目
public class KeyValue {
	public String key;
	public String value;

	public KeyValue(String key,String value){
		this.key = key;
		this.value = value;
	}

	/**
	 * The factories do no filtering, so null or "" keys and values are stored as given.
	 */
	public static List<KeyValue> createKeyValueList(String key1,String value1){
		List<KeyValue> kvs = new ArrayList<>();
		KeyValue kv1 = new KeyValue(key1,value1);
		kvs.add(kv1);
		return kvs;
	}

	public static List<KeyValue> createKeyValueList(String key1,String value1,String key2,String value2){
		List<KeyValue> kvs = new ArrayList<>();
		KeyValue kv1 = new KeyValue(key1,value1);
		kvs.add(kv1);
		KeyValue kv2 = new KeyValue(key2,value2);
		kvs.add(kv2);

		return kvs;

	}
	public static List<KeyValue> createKeyValueList(String key1,String value1,String key2,String value2,String key3,String value3){
		List<KeyValue> kvs = new ArrayList<>();
		KeyValue kv1 = new KeyValue(key1,value1);
		kvs.add(kv1);
		KeyValue kv2 = new KeyValue(key2,value2);
		kvs.add(kv2);
		KeyValue kv3 = new KeyValue(key3,value3);
		kvs.add(kv3);

		return kvs;

	}
	public static List<KeyValue> createKeyValueList(String key1,String value1,String key2,String value2,String key3,String value3,String key4,String value4){
		List<KeyValue> kvs = new ArrayList<>();
		KeyValue kv1 = new KeyValue(key1,value1);
		kvs.add(kv1);
		KeyValue kv2 = new KeyValue(key2,value2);
		kvs.add(kv2);
		KeyValue kv3 = new KeyValue(key3,value3);
		kvs.add(kv3);
		KeyValue kv4 = new KeyValue(key4,value4);
		kvs.add(kv4);

		return kvs;

	}

	/**
	 * build returns the builder's own list, so later add calls also change a list already
	 * returned.
	 */
	public static class KVListBuilder{
		List<KeyValue> kvs;

		public KVListBuilder() {
			kvs = new ArrayList<>();
		}

		public KVListBuilder add(String key,String value){
			// A pair is dropped if either side is null or empty. For example, add("name", "")
			// leaves the list unchanged.
			if(key == null || key.equals("") || value == null || value.equals("")){
				return this;
			}
			KeyValue keyValue = new KeyValue(key,value);
			kvs.add(keyValue);
			return this;
		}

		/**
		 * An int value is always kept and converted by string concatenation; add("count", 0)
		 * stores "0". Only the key is checked.
		 */
		public KVListBuilder add(String key,int value){
			if(key == null || key.equals("")){
				return this;
			}
			KeyValue keyValue = new KeyValue(key,value+"");
			kvs.add(keyValue);
			return this;
		}

		public List<KeyValue> build(){
			return kvs;
		}
	}
}
