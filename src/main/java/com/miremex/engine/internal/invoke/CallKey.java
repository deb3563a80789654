/*
 * Describes one call shape for use as a map key: the declaring class, the return type and parallel
 * arrays of parameter types and names. equals and hashCode compare the arrays by content, so keys
 * built from separate arrays holding the same classes and names match and hash alike.
 */
package com.miremex.engine.internal.invoke;

import java.util.Arrays;
import java.util.Objects;

public final class CallKey {

	private final Class<?> declaringClass;
	private final Class<?> returnType;
	private final Class<?>[] parameterTypes;
	private final String[] parameterNames;

	/**
	 * The declaring class may be null but the return type may not. The arrays must be both null or
	 * both present with equal lengths, so two types with one name throws IllegalArgumentException.
	 */
	CallKey(Class<?> declaringClass, Class<?> returnType, Class<?>[] parameterTypes, String[] parameterNames) {

		this.declaringClass = declaringClass;
		if (returnType == null) throw new IllegalArgumentException();
		this.returnType = returnType;

		if (parameterTypes == null || parameterNames == null) {
			if (parameterTypes != null || parameterNames != null)
				throw new IllegalArgumentException();
		}
		else if (parameterTypes.length != parameterNames.length) {
			throw new IllegalArgumentException();
		}

		this.parameterTypes = parameterTypes;
		this.parameterNames = parameterNames;
	}

	public Class<?> getDeclaringClass() {
		return declaringClass;
	}

	public Class<?> getReturnType() {
		return returnType;
	}

	public Class<?>[] getParameterTypes() {
		return parameterTypes;
	}

	public String[] getParameterNames() {
		return parameterNames;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CallKey))
			return false;
		CallKey that = (CallKey) obj;
		if (!Objects.equals(this.declaringClass, that.declaringClass))
			return false;
		if (!Objects.equals(this.returnType, that.returnType))
			return false;
		if (!Arrays.equals(this.parameterTypes, that.parameterTypes))
			return false;
		if (!Arrays.equals(this.parameterNames, that.parameterNames))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		int hash = 1;
		hash = 31 * hash + Objects.hashCode(declaringClass);
		// Hashed directly because the constructor rejects a null return type, while declaringClass
		// may be null and goes through Objects.hashCode.
		hash = 31 * hash + returnType.hashCode();
		hash = 31 * hash + Arrays.hashCode(parameterTypes);
		hash = 31 * hash + Arrays.hashCode(parameterNames);
		return hash;
	}

}
