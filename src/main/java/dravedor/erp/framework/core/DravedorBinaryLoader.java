package dravedor.erp.framework.core;

/**
 * 层二进制加载器：把各基础层的字节码目录和JAR包加入该层的类加载器
 */
public interface DravedorBinaryLoader {
	void loadBinarys();
}
