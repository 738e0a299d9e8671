package com.drarara.commons.sql.proxy;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Wrapper;

/**
 * Generic Class for supporting a Wrapper class to make it simpler to implement unwrap.
 *
 */
public class WrapperSupport implements Wrapper {

  /**
   * The proxy object itself, checked first so callers can unwrap to the proxy type.
   */
  private Wrapper mWrappingWrapper;
  private Wrapper mWrappedWrapper;
  /**
   * Default Constructor.
   * @param pWrappingWrapper  The wrapping wrapper.
   * @param pWrappedWrapper The wrapped wrapper.
   */
  public WrapperSupport(final Wrapper pWrappingWrapper, final Wrapper pWrappedWrapper) {
    this.mWrappingWrapper = pWrappingWrapper;
    this.mWrappedWrapper = pWrappedWrapper;
  }

  
  /**
   * {@inheritDoc}
   * @see java.sql.Wrapper#unwrap(java.lang.Class)
   */
  @Override
  @SuppressWarnings("unchecked")
  public <T> T unwrap(final Class<T> pIface) throws SQLException {
    // The proxy wins over the wrapped object when both match pIface.
    if (pIface.isInstance(mWrappingWrapper)) {
      return (T) mWrappingWrapper;
    }
    // When neither matches, the wrapped object's unwrap decides, and it normally throws
    // SQLException.
    return mWrappedWrapper.unwrap(pIface);
  }


  /**
   * {@inheritDoc}
   * @see java.sql.Wrapper#isWrapperFor(java.lang.Class)
   */
  @Override
  public boolean isWrapperFor(final Class<?> pIface) throws SQLException {
    if (pIface.isInstance(mWrappingWrapper)) {
      return true;
    }

    return isWrapperExceptionSafe(mWrappedWrapper, pIface);
  }


  /**
   * Some driver does not implement isWrapperFor so just bail out securely..
   * @return true if wrapper for.
   */
  public static boolean isWrapperExceptionSafe(Wrapper pWrapper, Class<?> pIface) throws SQLException {
    try {
      // SQLFeatureNotSupportedException counts as not a wrapper; every other SQLException still
      // reaches the caller.
      return pWrapper.isWrapperFor(pIface);
    } catch (SQLFeatureNotSupportedException sqlFeatureNotSupportedException) {
      return false;
    } catch (SQLException e) {
      throw e;
    }
  }
}
