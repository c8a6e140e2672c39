/*
 * Passes every request and response unchanged down the filter chain, so the application's own
 * content answers them; without the chain.doFilter call, the request would stop at this filter.
 */
package cn.valvovia.xin.launcher.tomcat;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * <p>
 * <b>RootFilter</b> 安装在每个网站应用上的 xinfilter，把请求交给应用自身的内容处理
 * </p>
 */
public class RootFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        chain.doFilter(request, response);
    }
}
