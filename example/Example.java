/*
 * Builds a MyBatis session factory from the config file named by the first argument, registers the
 * annotation-mapped query, runs it once and prints the pool settings the config produced. The
 * environment's data source must be a HikariDataSource, or the cast throws ClassCastException.
 */
import com.zaxxer.hikari.HikariDataSource;

import java.io.FileReader;

import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;

/**
 * Loads the MyBatis config named as the argument, runs one query and prints the pool's settings.
 */
public class Example {

    /** The query, mapped by annotation. */
    public interface Query {
        @Select("SELECT 'connected as ' || CURRENT_USER")
        String whoAmI();
    }

    public static void main(String[] args) throws Exception {
        // A missing argument throws ArrayIndexOutOfBoundsException before anything is opened.
        SqlSessionFactory factory = new SqlSessionFactoryBuilder().build(new FileReader(args[0]));
        // Registration must come before getMapper, which throws for an unknown mapper type.
        factory.getConfiguration().addMapper(Query.class);
        // Resources close in reverse order: the session first, then the pool.
        try (HikariDataSource pool = (HikariDataSource) factory.getConfiguration().getEnvironment().getDataSource();
                SqlSession session = factory.openSession()) {
            System.out.println(session.getMapper(Query.class).whoAmI());
            System.out.println("maximumPoolSize=" + pool.getMaximumPoolSize() + " minimumIdle=" + pool.getMinimumIdle()
                    + " connectionTestQuery=" + pool.getConnectionTestQuery() + " autoCommit=" + pool.isAutoCommit()
                    + " dataSourceProperties=" + pool.getDataSourceProperties());
        }
    }

}
